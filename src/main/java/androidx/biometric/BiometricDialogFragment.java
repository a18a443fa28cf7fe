package androidx.biometric;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricViewModel;
import androidx.biometric.AuthenticatorUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

/**
 * Dialog that shows the title, subtitle and description of the biometric prompt together with a
 * status icon and a status message, driven by the shared {@link BiometricViewModel}.
 */
public class BiometricDialogFragment extends DialogFragment {

	/**
	 * Provides the theme attribute that is resolved for the error text color.
	 */
	public static class DefaultThemeProvider {
		/**
		 * Gets the attribute used for the error text color.
		 *
		 * @return The attribute id.
		 */
		public static int getStyleRes() {
			// Used only from API 26 onward; older versions read the error color from a color
			// resource instead.
			return R.attr.colorError;
		}
	}

	/**
	 * Starts the animation of the status icon when it is animatable.
	 */
	public static class AnimationHelper {
		/**
		 * Plays the animation on the drawable.
		 *
		 * @param icon The animatable drawable.
		 */
		public static void startAnimation(Drawable icon) {
			// Drawables of any other type are shown without animation.
			if (icon instanceof AnimatedVectorDrawable) {
				((AnimatedVectorDrawable) icon).start();
			}
		}
	}

	/**
	 * The dialog's view model.
	 */
	public BiometricViewModel viewModel;


	/**
	 * Resets the indicator icon and status text to its default state.
	 */
	public final Runnable resetRunnable = new Runnable() {
		@Override
		public void run() {
			// Does nothing once the fragment has no context.
			showIdleMessage();
		}
	};

	/**
	 * The indicator icon for the dialog.
	 */
	public ImageView iconView;

	/**
	 * The indicator status text for the dialog.
	 */
	public TextView statusView;

	/**
	 * The default color for indicator text.
	 */
	public int defaultTextColor;

	/**
	 * The color for indicator text that indicates an error.
	 */
	public int errorTextColor;

	/**
	 * A handler used to post the delayed reset of the indicator.
	 */
	public final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Creates a new instance of {@link BiometricDialogFragment}.
	 *
	 * @return An instance of {@link BiometricDialogFragment}.
	 */
	public static BiometricDialogFragment newInstance() {
		return new BiometricDialogFragment();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops the pending delayed reset so it cannot run while the fragment is paused.
		mainHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the colors are resolved. Later lifecycle methods dereference viewModel, so
		// the fragment must be attached to an activity at this point.
		observeViewModel();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			errorTextColor = resolveColorAttr(DefaultThemeProvider.getStyleRes());
		} else {
			final Context context = getContext();
			// Falls back to 0 when there is no context.
			errorTextColor = (context != null) ? ContextCompat.getColor(context, R.color.biometric_error_color) : 0;
		}

		// Falls back to transparent when there is no context or activity.
		defaultTextColor = resolveColorAttr(android.R.attr.textColorSecondary);
	}

	/**
	 * Observes biometric state changes.
	 */
	public final void observeViewModel() {
		final FragmentActivity activity = getActivity();

		if (activity == null) {
			// Leaves viewModel unset when no activity is attached.
			return;
		}

		viewModel =
				new ViewModelProvider(activity).get(BiometricViewModel.class);
		viewModel.getFingerprintDialogState().observe(this, new Observer<Integer>() {
			@Override
			public void onChanged(Integer state) {
				// Cancel any pending reset first, so the indicator returns to idle 2000 ms after
				// the latest change rather than an earlier one.
				mainHandler.removeCallbacks(resetRunnable);
				updateIcon(state);
				updateTextColor(state);
				mainHandler.postDelayed(resetRunnable, 2000);
			}
		});

		viewModel.getFingerprintDialogHelpMessage().observe(this, new Observer<CharSequence>() {
			@Override
			public void onChanged(CharSequence errorMessage) {
				// Same debounce as the state observer: each new message restarts the 2000 ms reset
				// timer.
				mainHandler.removeCallbacks(resetRunnable);
				setStatusText(errorMessage);
				mainHandler.postDelayed(resetRunnable, 2000);
			}
		});
	}

	/**
	 * Tells whether the icon animates for the transition between two dialog states.
	 *
	 * @param previousState The previous state.
	 * @param newState      The new state.
	 * @return <code>true</code> if the icon should be animated; <code>false</code>
	 * otherwise.
	 */
	public final boolean shouldAnimateTransition(int previousState, int newState) {
		// The first transition from 0 to 1 sets the icon without animating it.
		if (previousState == 0 && newState == 1) {
			return false;
		}

		// Only the transitions 1 -> 2 and 2 -> 1 are animated.
		if (previousState == 1 && newState == 2) {
			return true;
		}

		if (previousState == 2 && newState == 1) {
			return true;
		}
		// Every other pair, including unmapped ones, is not animated.
		return false;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

		builder.setTitle(viewModel.getTitle());

		final LayoutInflater supervisorBuilder = LayoutInflater.from(builder.getContext());
		// Inflate the content from XML.
		final View layout = supervisorBuilder.inflate(R.layout.fingerprint_dialog_layout, /* root */ null);

		final TextView customSubtitleView =
				layout.findViewById(R.id.fingerprint_subtitle);

		// A missing view is skipped rather than treated as an error.
		if (customSubtitleView != null) {
			final CharSequence customSubtitle = viewModel.getSubtitle();

			// Null and empty subtitles both hide the view.
			if (TextUtils.isEmpty(customSubtitle)) {
				customSubtitleView.setVisibility(View.GONE);
			} else {
				customSubtitleView.setVisibility(View.VISIBLE);
				customSubtitleView.setText(customSubtitle);
			}
		}

		final TextView descriptionView =
				layout.findViewById(R.id.fingerprint_description);
		if (descriptionView != null) {
			final CharSequence description = viewModel.getDescription();
			// Null and empty descriptions both hide the view.
			if (TextUtils.isEmpty(description)) {
				descriptionView.setVisibility(View.GONE);
			} else {
				descriptionView.setVisibility(View.VISIBLE);
				descriptionView.setText(description);
			}
		}

		// These stay null until this method runs, so setStatusText, updateIcon and updateTextColor
		// do nothing before then.
		iconView = layout.findViewById(R.id.fingerprint_icon);
		statusView =
				layout.findViewById(R.id.fingerprint_error);

		final CharSequence cancelButtonText;
		// Uses the fixed credential label when the check passes; otherwise uses the text held by
		// the view model.
		if (AuthenticatorUtils.isDeviceCredentialAllowed(viewModel.getAllowedAuthenticators())) {
			cancelButtonText = getString(R.string.confirm_device_credential_password);
		} else {
			cancelButtonText = viewModel.getNegativeButtonText();
		}
		builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				viewModel.setNegativeButtonPressPending(true);
			}
		});

		builder.setView(layout);
		final Dialog dialog = builder.create();
		// Taps outside do not cancel; other cancels still reach onCancel.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Picks the icon for the transition between the previous and current biometric dialog states.
	 *
	 * @param previousState The previous state.
	 * @param newState      The new state.
	 * @return The drawable for the transition, or null if there is none or no context is available.
	 */
	public final Drawable getIconDrawable(int previousState, int newState) {
		final int iconId;

		final Context context = getContext();
		// Returns null when detached, and updateIcon then leaves the icon unchanged.
		if (context == null) {
			return null;
		}

		// Transitions 0→1, 2→1 and 1→3 share one icon; 1→2 uses the other.
		if (previousState == 0 && newState == 1) {
			iconId = R.drawable.fingerprint_dialog_fp_icon;
		} else if (previousState == 1 && newState == 2) {
			iconId = R.drawable.fingerprint_dialog_error;
		} else if (previousState == 2 && newState == 1) {
			iconId = R.drawable.fingerprint_dialog_fp_icon;
		} else if (previousState == 1 && newState == 3) {
			iconId = R.drawable.fingerprint_dialog_fp_icon;
		} else {
			// The current state transition does not map to a valid icon.
			return null;
		}

		return ContextCompat.getDrawable(context, iconId);
	}

	/**
	 * Sets the indicator status text to a given error.
	 *
	 * @param error The dialog status.
	 */
	public void setStatusText(CharSequence error) {
		// A no-op until onCreateDialog has found the status view.
		if (statusView != null) {
			statusView.setText(error);
		}
	}

	/**
	 * Resets the indicator icon and status text to its default state.
	 */
	public void showIdleMessage() {
		final Context context =  getContext() ;
		if (context == null) {
			return;
		}

		viewModel.setFingerprintDialogState(1);
		viewModel.setFingerprintDialogHelpMessage(
				context.getString(R.string.fingerprint_dialog_touch_sensor));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Uses getString without a context check, unlike showIdleMessage; the fragment is attached
		// by the time it resumes.
		viewModel.setFingerprintDialogPreviousState(0);
		viewModel.setFingerprintDialogState(1);
		viewModel.setFingerprintDialogHelpMessage(
				getString(R.string.fingerprint_dialog_touch_sensor));
	}

	/**
	 * Updates the icon to match the state.
	 *
	 * @param state The current biometric dialog state.
	 */
	public void updateIcon(int state) {
		if (iconView == null) {
			return;
		}

		// Below API 23 neither the icon nor the stored value changes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final int previousState = viewModel.getFingerprintDialogPreviousState();
			final Drawable icon = getIconDrawable(previousState, state);
			if (icon == null) {
				return;
			}

			iconView.setImageDrawable(icon);

			if (shouldAnimateTransition(previousState, state)) {
				AnimationHelper.startAnimation(icon);
			}

			// Reached only when a drawable was found, so transitions without an icon skip this
			// call.
			viewModel.setFingerprintDialogPreviousState(state);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		viewModel.setFingerprintDialogCancelPending(true);
	}

	/**
	 * Resolves a color from an attribute value.
	 *
	 * @param attr An attribute identifier.
	 * @return A color integer, or {@link Color#TRANSPARENT} if the color could not be resolved.
	 */
	public final int resolveColorAttr(int attr) {
		final Context context =  getContext() ;
		final Activity activity =  getActivity() ;

		if (context == null || activity == null) {
			return Color.TRANSPARENT;
		}

		final TypedValue typedValue = new TypedValue();
		final Resources.Theme theme = context.getTheme();
		// resolveRefs follows references, so typedValue.data holds the final value. That value is
		// then passed as the style resource id.
		theme.resolveAttribute(attr, typedValue, /* resolveRefs */ true);

		final TypedArray ta = activity
				.obtainStyledAttributes(typedValue.data, new int[] {attr});

		final int color = ta.getColor(0 /* index */, Color.TRANSPARENT);

		// The TypedArray must be recycled after reading; the color is copied out first.
		ta.recycle();

		return color;
	}

	/**
	 * Sets the {@link #statusView} text color based on the current dialog state.
	 *
	 * @param state The current biometric dialog state.
	 */
	public void updateTextColor(int state) {
		if (statusView != null) {
			// State 2 is the error state.
			final boolean isError = state == 2;
			// Only state 2 uses the error color; every other state uses the default color.
			final int statusTextColor = isError ? errorTextColor : defaultTextColor;
			statusView.setTextColor(statusTextColor);
		}
	}

}
