/*
 * Shows an image resource inside a JSADialog, whose buttons and events come from the base class
 * and its configurator. The create factories set the title and, optionally, the image and
 * configurator. onCreate inflates the image layout and attaches it before handing over to the base
 * onCreate. setImageResourceId updates the image at once if the view already exists, and otherwise
 * stores the id for onCreate.
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import nz.co.meldavia.android.R;

public class JSAImageDialog extends JSADialog {

    /**
     * 0 means no image; onCreate skips setImageResource for it.
     */
    protected int mImageResourceId;

    protected ImageView mImageView;

    protected JSAImageDialog(final Context context) {
        super(context);
    }

    protected JSAImageDialog(final Context context, final int theme) {
        super(context, theme);
    }

    protected JSAImageDialog(final Context context, final boolean cancelable, final OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Makes the dialog cancelable with no cancel listener, keeping the configurator for the base
     * onCreate.
     */
    protected JSAImageDialog(final Context context, final DialogConfigurator dialogConfigurator) {
        super(context, true, null, dialogConfigurator);
    }

    public static JSAImageDialog create(final Context context, final String title) {
        final JSAImageDialog dialog = new JSAImageDialog(context);
        dialog.setTitle(title);
        return dialog;
    }

    public static JSAImageDialog create(final Context context, final String title, final int resourceId) {
        final JSAImageDialog dialog = new JSAImageDialog(context);
        dialog.setTitle(title);
        dialog.setImageResourceId(resourceId);
        return dialog;
    }

    public static JSAImageDialog create(final Context context, final String title, final int resourceId, final DialogConfigurator dialogConfigurator) {
        final JSAImageDialog dialog = new JSAImageDialog(context, dialogConfigurator);
        dialog.setTitle(title);
        dialog.setImageResourceId(resourceId);
        return dialog;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        final Context context = this.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.jsa__image_dialog, null);
        this.mImageView = (ImageView)view.findViewById(R.id.imageview);
        if (this.mImageResourceId != 0) this.mImageView.setImageResource(this.mImageResourceId);
        // setView comes before super.onCreate, so the base class builds its layout with this view
        // and with the configurator's buttons.
        this.setView(view);
        super.onCreate(savedInstanceState);
    }

    public JSAImageDialog setImageResourceId(final int resourceId) {
        // Unchanged ids are ignored. Before onCreate, mImageView is still null, so only the id is
        // kept.
        if (resourceId != this.mImageResourceId) {
            this.mImageResourceId = resourceId;
            if (this.mImageView != null) this.mImageView.setImageResource(resourceId);
        }
        return this;
    }

}
