/*
 * Stand-in for the shrunk support-library class android.support.v7.app.c (AppCompat's
 * AlertDialog) with its nested builder c.a, which no registry serves under this name. It carries
 * only the members the app calls and hands the work to the real AlertDialog.Builder of
 * appcompat-v7 28.0.0.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    /** The builder: field a holds what the dialog is built from. */
    public static class a {
        public final P a;

        public a(Context context) {
            a = new P(context);
        }

        /** Sets the dialog's content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Sets the OK button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(a.message)
                    .setView(a.view)
                    .setPositiveButton(android.R.string.ok, a.positiveListener)
                    .setOnCancelListener(a.cancelListener);
            if (a.l != null) {
                builder.setNegativeButton(a.l, a.n);
            }
            return builder.create();
        }
    }

    /** What the builder collects: context a, title f, negative text l and listener n. */
    public static class P {
        public final Context a;
        public CharSequence f;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        P(Context context) {
            a = context;
        }
    }
}
