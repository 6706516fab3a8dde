/*
 * Inflates a standalone layout with a ConstraintLayout root and keeps references to its WebView, a
 * ContentLoadingProgressBar and a MaterialToolbar. inflate builds the tree without a parent and
 * passes the three children, found by id, to the constructor.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.mirivan.R;

public final class WebViewBinding implements ViewBinding {

    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final ContentLoadingProgressBar progressBar;
    @NonNull
    public final MaterialToolbar toolbar;
    @NonNull
    public final WebView webView;

    public WebViewBinding(
        @NonNull ConstraintLayout rootLayout,
        @NonNull WebView webView,
        @NonNull ContentLoadingProgressBar progressBar,
        @NonNull MaterialToolbar toolbar) {
        this.rootLayout = rootLayout;
        this.webView = webView;
        this.progressBar = progressBar;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    @NonNull
    public static WebViewBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the caller decides where the root goes. The cast needs the
        // layout's root to be a ConstraintLayout.
        ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.nami_activity_web_view, null, false);
        // Each findViewById result is inferred as the matching parameter type, so a view of
        // another class under one of these ids throws ClassCastException here.
        return new WebViewBinding(root, root.findViewById(R.id.web_view),
            root.findViewById(R.id.progress_bar), root.findViewById(R.id.toolbar));
    }
}
