// Stand-in for the support library's obfuscated AlertDialog (android.support.v7.app.c) and its
// builder (c.a): only the members this app calls, handed on to the platform's AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {

    public c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private boolean cancelable;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** setCancelable(true). */
        public a a() {
            cancelable = true;
            return this;
        }

        /** setMessage. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** setView. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** Positive button, labelled OK. */
        public a a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        /** Negative button, labelled Cancel. */
        public a b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** create: builds the dialog with these settings and does not show it. */
        public c b() {
            c dialog = new c(context);
            dialog.setCancelable(cancelable);
            if (message != null) dialog.setMessage(message);
            if (view != null) dialog.setView(view);
            if (positive != null) dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), positive);
            if (negative != null) dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negative);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
