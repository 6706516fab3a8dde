/*
 * Holds direct references to the widgets of a scroll-view layout: an app name, charge and duration
 * texts, a fakeSkuName text, a checkbox, a subscribe button, a progress bar, and two view groups
 * for the error and subscribed states. The static bind method looks up a fixed list of ids below a
 * given root, one at a time. Only when every view is found does it pass them all to the
 * constructor, which keeps the root and a subset as public final fields. If any view is missing,
 * the lookup stops and an exception names that id, so callers get either a complete binding or
 * none.
 */
package binding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mirivan.R;

/**
 * bind builds instances from an existing view tree. Every field is assigned once in the
 * constructor and never reassigned, so a binding stays tied to the one tree it was made from.
 */
public final class BypassFormBinding implements ViewBinding {

    /**
     * Filled from the view with id appName. Code that needs a widget reaches it through fields
     * like this one rather than searching the tree again.
     */
    @NonNull
    public final TextView appName;

    /**
     * Comes from the bypassStoreForm id. It sits inside rootView, not at the top of the tree.
     */
    @NonNull
    public final ConstraintLayout bypassStoreForm;
    @NonNull
    public final TextView chargeAuto;
    /**
     * Filled from the id clearBypassStorePurchaseCheckBox, so the field name and the layout id
     * differ. Search the layout by the id, not by this name.
     */
    @NonNull
    public final CheckBox clearBypassCheckBox;
    @NonNull
    public final TextView fakeSkuName;
    /**
     * Comes from nami_bypass_error_button.
     */
    @NonNull
    public final Button errorButton;
    /**
     * A ConstraintLayout Group from nami_bypass_error_group. Setting its visibility applies to
     * every view the group references, so the error views can be shown or hidden together.
     */
    @NonNull
    public final Group errorGroup;
    /**
     * Comes from nami_bypass_progress.
     */
    @NonNull
    public final ProgressBar progressBar;
    /**
     * Comes from namiBypassSubscribeBtn.
     */
    @NonNull
    public final Button subscribeButton;
    /**
     * A Group from nami_bypass_subscribed_group. Like errorGroup, it toggles its referenced views
     * together.
     */
    @NonNull
    public final Group subscribedGroup;
    /**
     * Comes from namiDuration.
     */
    @NonNull
    public final TextView duration;

    /**
     * The outermost view. bind casts the view it receives to NestedScrollView and stores it here,
     * and getRoot returns it.
     */
    @NonNull
    public final NestedScrollView rootView;

    /**
     * Parameters follow the exact order in which bind passes its looked-up views. Of these, only
     * the root and the widgets that have matching fields are kept.
     */
    public BypassFormBinding(
        @NonNull NestedScrollView rootView,
        @NonNull ImageView appIcon,
        @NonNull TextView appName,
        @NonNull ConstraintLayout bypassStoreForm,
        @NonNull TextView chargeAuto,
        @NonNull CheckBox clearBypassCheckBox,
        @NonNull View conditionsDivider,
        @NonNull LinearLayout conditionsView,
        @NonNull TextView fakeSkuName,
        @NonNull TextView errorBody,
        @NonNull Button errorButton,
        @NonNull Group errorGroup,
        @NonNull ProgressBar progressBar,
        @NonNull Button subscribeButton,
        @NonNull Group subscribedGroup,
        @NonNull ImageView subscribedImage,
        @NonNull TextView subscribedLabel,
        @NonNull TextView duration,
        @NonNull SwitchMaterial bypassSwitch,
        @NonNull TextView switchLabel,
        @NonNull ImageView npay,
        @NonNull TextView paymentCard,
        @NonNull View paymentCardDivider,
        @NonNull ConstraintLayout paymentCardView,
        @NonNull View skuDetailsDivider) {

        // @NonNull here marks an expectation for tools. The constructor itself does not test its
        // arguments.
        this.rootView = rootView;

        this.appName = appName;

        this.bypassStoreForm = bypassStoreForm;
        this.chargeAuto = chargeAuto;
        this.clearBypassCheckBox = clearBypassCheckBox;
        this.fakeSkuName = fakeSkuName;
        this.errorButton = errorButton;
        this.errorGroup = errorGroup;
        this.progressBar = progressBar;
        this.subscribeButton = subscribeButton;
        this.subscribedGroup = subscribedGroup;
        this.duration = duration;
    }

    @Override
    @NonNull
    public View getRoot() {
        // Returns the same object that was handed to bind, so the binding and the caller's tree
        // share one root.
        return rootView;
    }

    /**
     * Looks up each required id below view, in the fixed order shown, and either returns a full
     * binding or throws; it never returns null. The view passed in must itself be a
     * NestedScrollView, or the cast at construction throws ClassCastException.
     */
    @NonNull
    public static BypassFormBinding bind(@NonNull View view) {
        // id always holds the id currently being looked up. When a check fails and the nested ifs
        // fall through, it still names the missing view, and the error message at the end relies
        // on this.
        int id;
        id = R.id.appIcon;
        // ViewBindings.findChildViewById searches the descendants of view and yields null when
        // nothing matches; a null ends the chain at once. Its result is generic, so a view of
        // another class under an id throws ClassCastException at the assignment.
        ImageView appIcon = ViewBindings.findChildViewById(view, id);
        if (appIcon != null) {
            id = R.id.appName;
            TextView appName = ViewBindings.findChildViewById(view, id);
            // Each later lookup runs only if every earlier one succeeded. The first missing id in
            // this order is the only one reported, even if several are absent.
            if (appName != null) {
                id = R.id.bypassStoreForm;
                ConstraintLayout bypassStoreForm = ViewBindings.findChildViewById(view, id);
                if (bypassStoreForm != null) {
                    id = R.id.chargeAuto;
                    TextView chargeAuto = ViewBindings.findChildViewById(view, id);
                    if (chargeAuto != null) {
                        id = R.id.clearBypassStorePurchaseCheckBox;
                        // The local variable uses the layout's id name, while the field that
                        // receives it is clearBypassCheckBox.
                        CheckBox clearBypassStorePurchaseCheckBox = ViewBindings.findChildViewById(view, id);
                        if (clearBypassStorePurchaseCheckBox != null) {
                            id = R.id.conditionsDivider;
                            // This divider is required like every other lookup, and a layout
                            // without it makes bind throw. The binding keeps no field for it.
                            View conditionsDivider = ViewBindings.findChildViewById(view, id);
                            if (conditionsDivider != null) {
                                id = R.id.conditionsView;
                                LinearLayout conditionsView = ViewBindings.findChildViewById(view, id);
                                if (conditionsView != null) {
                                    id = R.id.fakeSkuName;
                                    TextView fakeSkuName = ViewBindings.findChildViewById(view, id);
                                    if (fakeSkuName != null) {
                                        // From here on, the nami_-prefixed ids are handed to
                                        // parameters with shorter names. For example,
                                        // nami_bypass_error_button ends up in errorButton.
                                        id = R.id.nami_bypass_error_body;
                                        TextView namiBypassErrorBody = ViewBindings.findChildViewById(view, id);
                                        if (namiBypassErrorBody != null) {
                                            id = R.id.nami_bypass_error_button;
                                            Button namiBypassErrorButton = ViewBindings.findChildViewById(view, id);
                                            if (namiBypassErrorButton != null) {
                                                id = R.id.nami_bypass_error_group;
                                                Group namiBypassErrorGroup = ViewBindings.findChildViewById(view, id);
                                                if (namiBypassErrorGroup != null) {
                                                    id = R.id.nami_bypass_progress;
                                                    ProgressBar namiBypassProgress = ViewBindings.findChildViewById(view, id);
                                                    if (namiBypassProgress != null) {
                                                        id = R.id.namiBypassSubscribeBtn;
                                                        Button namiBypassSubscribeBtn = ViewBindings.findChildViewById(view, id);
                                                        if (namiBypassSubscribeBtn != null) {
                                                            id = R.id.nami_bypass_subscribed_group;
                                                            Group namiBypassSubscribedGroup = ViewBindings.findChildViewById(view, id);
                                                            if (namiBypassSubscribedGroup != null) {
                                                                id = R.id.nami_bypass_subscribed_image;
                                                                ImageView namiBypassSubscribedImage = ViewBindings.findChildViewById(view, id);
                                                                if (namiBypassSubscribedImage != null) {
                                                                    id = R.id.nami_bypass_subscribed_label;
                                                                    TextView namiBypassSubscribedLabel = ViewBindings.findChildViewById(view, id);
                                                                    if (namiBypassSubscribedLabel != null) {
                                                                        id = R.id.namiDuration;
                                                                        TextView namiDuration = ViewBindings.findChildViewById(view, id);
                                                                        if (namiDuration != null) {
                                                                            id = R.id.nami_switch3;
                                                                            // The view under this id must be a SwitchMaterial
                                                                            // for the assignment to succeed.
                                                                            SwitchMaterial namiSwitch3 = ViewBindings.findChildViewById(view, id);
                                                                            if (namiSwitch3 != null) {
                                                                                id = R.id.nami_textview10;
                                                                                TextView namiTextview10 = ViewBindings.findChildViewById(view, id);
                                                                                if (namiTextview10 != null) {
                                                                                    id = R.id.npay;
                                                                                    ImageView npay = ViewBindings.findChildViewById(view, id);
                                                                                    if (npay != null) {
                                                                                        id = R.id.paymentCard;
                                                                                        TextView paymentCard = ViewBindings.findChildViewById(view, id);
                                                                                        if (paymentCard != null) {
                                                                                            id = R.id.paymentCardDivider;
                                                                                            View paymentCardDivider = ViewBindings.findChildViewById(view, id);
                                                                                            if (paymentCardDivider != null) {
                                                                                                id = R.id.paymentCardView;
                                                                                                ConstraintLayout paymentCardView = ViewBindings.findChildViewById(view, id);
                                                                                                if (paymentCardView != null) {
                                                                                                    id = R.id.skuDetailsDivider;
                                                                                                    View skuDetailsDivider = ViewBindings.findChildViewById(view, id);
                                                                                                    if (skuDetailsDivider != null) {
                                                                                                        // Reached only when every lookup above returned a
                                                                                                        // view. Arguments follow the constructor's parameter
                                                                                                        // order, so adding a view means changing the lookup
                                                                                                        // chain, this call and the constructor together.
                                                                                                        return new BypassFormBinding(
                                                                                                            (NestedScrollView) view,
                                                                                                            appIcon,
                                                                                                            appName,
                                                                                                            bypassStoreForm,
                                                                                                            chargeAuto,
                                                                                                            clearBypassStorePurchaseCheckBox,
                                                                                                            conditionsDivider,
                                                                                                            conditionsView,
                                                                                                            fakeSkuName,
                                                                                                            namiBypassErrorBody,
                                                                                                            namiBypassErrorButton,
                                                                                                            namiBypassErrorGroup,
                                                                                                            namiBypassProgress,
                                                                                                            namiBypassSubscribeBtn,
                                                                                                            namiBypassSubscribedGroup,
                                                                                                            namiBypassSubscribedImage,
                                                                                                            namiBypassSubscribedLabel,
                                                                                                            namiDuration,
                                                                                                            namiSwitch3,
                                                                                                            namiTextview10,
                                                                                                            npay,
                                                                                                            paymentCard,
                                                                                                            paymentCardDivider,
                                                                                                            paymentCardView,
                                                                                                            skuDetailsDivider
                                                                                                        );
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Control reaches here only when a lookup returned null, and id is that lookup's id. For
        // example, a layout without appName leaves id at R.id.appName, so the message names it.
        // getResourceName gives the full package:type/entry form.
        String missingId = view.getResources().getResourceName(id);
        // The exception carries the resolved resource name, which lets a layout mismatch be traced
        // to the one missing view.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
