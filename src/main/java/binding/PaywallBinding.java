/*
 * Inflates a layout whose root is a ConstraintLayout and keeps that root plus the NamiPaywallView
 * inside it. inflate builds the tree detached from any parent, and getRoot returns that root.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.mirivan.R;
import com.mirivan.paywall.NamiPaywallView;

public final class PaywallBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;
    @NonNull
    public final NamiPaywallView paywallView;

    public PaywallBinding(@NonNull ConstraintLayout rootLayout, @NonNull NamiPaywallView paywallView) {
        this.rootLayout = rootLayout;
        this.paywallView = paywallView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    @NonNull
    public static PaywallBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the tree is not added anywhere and the root's
        // layout_ attributes are not turned into LayoutParams. The cast fails if the layout's root
        // is not a ConstraintLayout.
        ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.nami_activity_paywall, null, false);
        return new PaywallBinding(root, root.findViewById(R.id.paywall_view));
    }
}
