/*
 * Holds references to a row inside a ConstraintLayout with a leading icon, a title text and a
 * trailing icon. Callers construct it from views they have already found, and getRoot hands back
 * the row's root.
 */
package binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

public final class ImageTextRowBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final ImageView leadingIcon;
    @NonNull
    public final ImageView trailingIcon;
    @NonNull
    public final MaterialTextView titleText;

    public ImageTextRowBinding(
        @NonNull ConstraintLayout rootLayout,
        @NonNull MaterialButton button,
        @NonNull ImageView leadingIcon,
        @NonNull ImageView trailingIcon,
        @NonNull MaterialTextView titleText) {
        // Each field is set once here and never reassigned, so the binding always points at the
        // views it was built with.
        this.rootLayout = rootLayout;

        this.leadingIcon = leadingIcon;
        this.trailingIcon = trailingIcon;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
