/*
 * Builds rounded dialogs from one shared layout: an optional title and icon, a content area and up
 * to three buttons. Chained setters only record settings. create inflates the base layout, hides
 * the title bar and every button, then reveals just what was set. It then sizes the window to a
 * share of the screen width and passes the dialog to the creation listener. show and showFragment
 * wrap this as a plain Dialog or as a retained DialogFragment.
 */
package it.ixdevex.cloud.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixdevex.cloud.R;

import java.util.Arrays;

public class CloudDialogBuilder {

	public interface OnTitleShownListener {
		void titleShown(View titleLayout);
	}

	public interface OnDialogCreatedListener {
		void onDialogCreated(Dialog dialog);
	}

	private Context context;
	private CharSequence title;
	private Drawable titleIcon;
	private View contentView;
	private int contentLayoutId;
	private double widthPercentage;
	private ButtonInfo firstButton;
	private ButtonInfo secondButton;
	private ButtonInfo thirdButton;
	private OnDialogCreatedListener onDialogCreationCompletedListener;
	private DialogInterface.OnCancelListener onCancelListener;
	private boolean cancelable;
	private OnTitleShownListener onTitleShown;

	/**
	 * Every listener starts as a no-op, so create and the fragment call them without null checks.
	 * The content starts empty, with layout id -1, and the width at 0.8 of the screen.
	 */
	public CloudDialogBuilder(Context context) {
		onDialogCreationCompletedListener = new OnDialogCreatedListener() {

			@Override
			public void onDialogCreated(Dialog dialog) {

			}
		};
		onTitleShown = new OnTitleShownListener() {

			@Override
			public void titleShown(View titleLayout) {
			}
		};
		this.firstButton = null;
		this.secondButton = null;
		this.thirdButton = null;
		this.onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		};
		this.cancelable = true;
		contentLayoutId = -1;
		contentView = null;
		widthPercentage = 0.8;
		this.context = context;
	}

	public CloudDialogBuilder setOnTitleShown(
			OnTitleShownListener onTitleShown) {
		this.onTitleShown = onTitleShown;
		return this;
	}

	public CloudDialogBuilder setFirstButton(int resourceStringId,
			DialogInterface.OnClickListener onClick) {
		setFirstButton(context.getString(resourceStringId), onClick);
		return this;
	}

	/**
	 * Each slot fixes the view it fills: first is dialog_button1, second dialog_button2 and third
	 * dialog_button3. Their placement therefore comes from the layout, not from call order.
	 * Setting a slot again replaces its text and listener.
	 */
	public CloudDialogBuilder setFirstButton(String text,
			DialogInterface.OnClickListener clickListener) {
		firstButton = new ButtonInfo(text, R.id.dialog_button1, clickListener);
		return this;
	}

	public CloudDialogBuilder setSecondButton(int resourceStringId,
			DialogInterface.OnClickListener onClick) {
		setSecondButton(context.getString(resourceStringId), onClick);
		return this;
	}

	public CloudDialogBuilder setSecondButton(String text,
			DialogInterface.OnClickListener clickListener) {
		secondButton = new ButtonInfo(text, R.id.dialog_button2, clickListener);
		return this;
	}

	public CloudDialogBuilder setThirdButton(int resourceStringId,
			DialogInterface.OnClickListener onClick) {
		setThirdButton(context.getString(resourceStringId), onClick);
		return this;
	}

	public CloudDialogBuilder setThirdButton(String text,
			DialogInterface.OnClickListener clickListener) {
		thirdButton = new ButtonInfo(text, R.id.dialog_button3, clickListener);
		return this;
	}

	public CloudDialogBuilder setTitle(int stringResourceId) {
		return setTitle(context.getString(stringResourceId));
	}

	public CloudDialogBuilder setTitle(CharSequence title) {
		this.title = title;
		return this;
	}

	public CloudDialogBuilder setTitleIcon(int drawableResourceId) {
		setTitleIcon(context.getResources().getDrawable(drawableResourceId));
		return this;
	}

	public CloudDialogBuilder setTitleIcon(Drawable titleIcon) {
		this.titleIcon = titleIcon;
		return this;
	}

	/**
	 * A view set here wins over a layout id from setContent(int), because create inflates the id
	 * only when no view is set.
	 */
	public CloudDialogBuilder setContent(View content) {
		contentView = content;
		return this;
	}

	public CloudDialogBuilder setContent(int resourceId) {
		contentLayoutId = resourceId;
		return this;
	}

	public CloudDialogBuilder setMessage(int stringResourceId) {
		return setMessage(context.getString(stringResourceId));
	}

	/**
	 * Wraps the text in a padded TextView and sets it as the content view. It therefore replaces
	 * an earlier content view and overrides a content layout id.
	 */
	public CloudDialogBuilder setMessage(String message) {
		TextView tv = new TextView(context);
		int padding = (int) context.getResources().getDimension(
				R.dimen.dialog_text_padding);
		tv.setPadding(padding, padding, padding, padding);
		tv.setText(message);
		setContent(tv);
		return this;
	}

	/**
	 * Returns nothing, unlike the other setters, so it can't end a chain. The value is a fraction
	 * of the display width.
	 */
	public void setWidthPercentage(double widthPercentage) {
		this.widthPercentage = widthPercentage;
	}

	public Dialog show() {
		Dialog d = create();
		d.show();
		return d;
	}

	public DialogFragment showFragment(FragmentManager fragmentManager,
			String tag) {
		DialogFragment f = createFragment();
		f.show(fragmentManager, tag);
		return f;
	}

	/**
	 * Copies the window's current attributes and overrides only the width. With 0.8 on a
	 * 1080-pixel-wide display, the width becomes (int)(1080 * 0.8) = 864 pixels.
	 */
	private void setWidthPercentage(Window w, double percentage) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		DisplayMetrics displayMetrics = getDisplayMetrics();
		params.copyFrom(w.getAttributes());
		params.width = (int) (displayMetrics.widthPixels * percentage);
		w.setAttributes(params);
	}

	private DisplayMetrics getDisplayMetrics() {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics;
	}

	public CloudDialogBuilder setOnDialogCreationCompletedListener(
			OnDialogCreatedListener onDialogCreationCompleted) {
		this.onDialogCreationCompletedListener = onDialogCreationCompleted;
		return this;
	}

	public Dialog create() {
		LayoutInflater inflater = LayoutInflater.from(context);
		final Dialog dialog = new Dialog(context, R.style.DialogRounded);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setOnCancelListener(onCancelListener);
		LinearLayout dialogLayout = (LinearLayout) inflater.inflate(
				R.layout.dialog_base_layout, null, false);
		dialog.setCancelable(cancelable);
		View titleLayout = dialogLayout.findViewById(R.id.dialog_title_layout);
		// Hiding every optional part first means only the parts that were configured become
		// visible.
		titleLayout.setVisibility(View.GONE);
		dialogLayout.findViewById(R.id.dialog_buttons_layout).setVisibility(
				View.GONE);
		dialogLayout.findViewById(R.id.dialog_button1)
				.setVisibility(View.GONE);
		dialogLayout.findViewById(R.id.dialog_button2)
				.setVisibility(View.GONE);
		dialogLayout.findViewById(R.id.dialog_button3)
				.setVisibility(View.GONE);

		// An inflated layout is kept in contentView, so a later create reuses that same view. A
		// view still inside an earlier dialog is detached first, because a view can have only one
		// parent.
		if (contentView == null && contentLayoutId != -1) {
			contentView = inflater.inflate(contentLayoutId, null, false);
		} else if (contentView != null) {
			ViewParent p = contentView.getParent();
			if (p != null && p instanceof ViewGroup) {
				((ViewGroup) p).removeView(contentView);
			}
		}
		// A dialog with only a title and buttons has no content.
		if (contentView != null) {
			((LinearLayout) dialogLayout.findViewById(R.id.dialog_content))
					.addView(contentView);
			contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		LinearLayout dialogButtonsLayout = (LinearLayout) dialogLayout
				.findViewById(R.id.dialog_buttons_layout);
		// The title bar appears only when a title is set; an icon alone shows nothing. The
		// title-shown listener receives the title layout before the icon is applied.
		if (title != null) {
			titleLayout.setVisibility(View.VISIBLE);
			TextView titleTextView = (TextView) dialogLayout
					.findViewById(R.id.dialog_title_textview);
			titleTextView.setText(title);
			onTitleShown.titleShown(titleLayout);
			if (titleIcon != null) {
				titleTextView.setCompoundDrawablesWithIntrinsicBounds(titleIcon, null, null, null);
				titleTextView.setCompoundDrawablePadding((int)context.getResources().getDimension(R.dimen.dialog_title_drawable_padding));
			}
		}
		// The button bar becomes visible once any slot is set. Every button calls its listener
		// with the dialog and which = 0, and does not dismiss the dialog, so listeners close it
		// themselves.
		for (final ButtonInfo buttonInfo : Arrays.asList(firstButton,
				secondButton, thirdButton)) {
			if (buttonInfo != null) {
				dialogButtonsLayout.setVisibility(View.VISIBLE);
				Button button = (Button) dialogButtonsLayout
						.findViewById(buttonInfo.resourceId);
				button.setVisibility(View.VISIBLE);
				View.OnClickListener onClick = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						buttonInfo.onClickListener.onClick(dialog, 0);
					}
				};
				button.setOnClickListener(onClick);
				button.setText(buttonInfo.text);
			}
		}
		dialog.setContentView(dialogLayout);
		// Sizing follows setContentView. The creation listener runs last, so it sees the finished
		// dialog and can find its views by id.
		setWidthPercentage(dialog.getWindow(), widthPercentage);
		onDialogCreationCompletedListener.onDialogCreated(dialog);
		return dialog;
	}

	public DialogFragment createFragment() {
		// The fragment calls create() on this builder each time it builds its dialog, so it uses
		// the builder's settings at that moment, and the activity it is attached to now: after a
		// rotation that is the new one.
		final CloudDialogBuilder builder = this;
		DialogFragment fragment = new DialogFragment() {
			@Override
			public Dialog onCreateDialog(final Bundle savedInstance) {
				// This overwrites the builder's context, so later direct calls to create or show
				// on this builder also use this activity.
				builder.context = getActivity();
				return builder.create();
			}

			@Override
			public void onDestroyView() {
				// Destroying the view of a retained fragment on a configuration change would
				// otherwise report a dismissal, and DialogFragment reacts by removing itself.
				// Dropping the listener keeps the fragment so it can rebuild its dialog.
				if (getDialog() != null && getRetainInstance())
					getDialog().setOnDismissListener(null);
				super.onDestroyView();
			}
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// DialogFragment installs itself as the dialog's cancel listener, replacing the
				// one create set, so the builder's listener is called from here instead.
				super.onCancel(dialog);
				builder.onCancelListener.onCancel(dialog);
			}
		};
		fragment.setRetainInstance(true);
		return fragment;
	}

	public CloudDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancel) {
		this.onCancelListener = onCancel;
		return this;
	}

	public CloudDialogBuilder setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}

	private class ButtonInfo {
		public final String text;
		public final int resourceId;
		public final DialogInterface.OnClickListener onClickListener;

		public ButtonInfo(String text, int resourceId,
				DialogInterface.OnClickListener clickListener) {
			this.text = text;
			this.resourceId = resourceId;
			onClickListener = clickListener;
		}
	}
}
