// Stand-in for Matisse's SelectionCreator: gathers the picker's options into the intent for
// MatisseActivity. The ImageEngine cannot travel in an Intent, so forResult leaves it in
// MatisseActivity.imageEngine for the picker to use.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.ui.MatisseActivity;

import java.util.ArrayList;
import java.util.Set;

public final class SelectionCreator {
    private final Activity activity;
    private final Intent intent;
    private ImageEngine engine;

    SelectionCreator(Activity activity) {
        this.activity = activity;
        intent = new Intent(activity, MatisseActivity.class);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        ArrayList<String> extensions = new ArrayList<>();
        for (MimeType type : mimeTypes) extensions.addAll(type.extensions);
        intent.putStringArrayListExtra(MatisseActivity.EXTRA_EXTENSIONS, extensions);
        return this;
    }

    /** Ticked cells show their order of selection. */
    public SelectionCreator countable(boolean countable) {
        intent.putExtra(MatisseActivity.EXTRA_COUNTABLE, countable);
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        intent.putExtra(MatisseActivity.EXTRA_MAX_SELECTABLE, maxSelectable);
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        intent.putExtra(MatisseActivity.EXTRA_ORIENTATION, orientation);
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine engine) {
        this.engine = engine;
        return this;
    }

    public SelectionCreator theme(int themeId) {
        intent.putExtra(MatisseActivity.EXTRA_THEME, themeId);
        return this;
    }

    /** The picker lists only the kinds given to choose, which is what true asks for. */
    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        return this;
    }

    public void forResult(int requestCode) {
        MatisseActivity.imageEngine = engine;
        activity.startActivityForResult(intent, requestCode);
    }
}
