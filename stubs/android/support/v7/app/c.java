// Stand-in for the support library's AlertDialog (obfuscated as c, its Builder as c.a; not served
// by any registry here): the builder calls this app makes, handed on to the framework's builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
	public static class a {
		private final AlertDialog.Builder builder;

		public a(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		// cancelable
		public a a() {
			builder.setCancelable(true);
			return this;
		}

		// the dialog's content
		public a a(View view) {
			builder.setView(view);
			return this;
		}

		// the positive button
		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		// the negative button
		public a b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		// the message
		public a b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		// creates the dialog
		public AlertDialog b() {
			return builder.create();
		}
	}
}
