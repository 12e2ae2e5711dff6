/*
 * Binds the fragment_call_audio_mode layout to a holder of its root ConstraintLayout and three
 * Buttons. Inflation goes through bind, which resolves bluetooth_button, headset_button and
 * speaker_button in that order. It either constructs the holder or throws a NullPointerException
 * naming the first button it could not find.
 */
package com.dortevo.xclsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;

public final class FragmentCallAudioModeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button bluetoothButton;

  @NonNull
  public final Button headsetButton;

  @NonNull
  public final Button speakerButton;

  private FragmentCallAudioModeBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button bluetoothButton, @NonNull Button headsetButton,
      @NonNull Button speakerButton) {
    this.rootView = rootView;
    this.bluetoothButton = bluetoothButton;
    this.headsetButton = headsetButton;
    this.speakerButton = speakerButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCallAudioModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCallAudioModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root that bind expects; attaching
    // to parent happens afterward only when requested, and then parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_call_audio_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCallAudioModeBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      id = R.id.bluetooth_button;
      // The Button type comes from the assignment, so a view of another type under this ID throws
      // ClassCastException rather than the missing-view error.
      Button bluetoothButton = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothButton == null) {
        break missingId;
      }

      id = R.id.headset_button;
      Button headsetButton = ViewBindings.findChildViewById(rootView, id);
      if (headsetButton == null) {
        break missingId;
      }

      id = R.id.speaker_button;
      Button speakerButton = ViewBindings.findChildViewById(rootView, id);
      if (speakerButton == null) {
        break missingId;
      }

      return new FragmentCallAudioModeBinding((ConstraintLayout) rootView, bluetoothButton,
          headsetButton, speakerButton);
    }
    // getResourceName gives the package:id/entry form, so a layout lacking only the speaker button
    // reports com.dortevo.xclsoftphone:id/speaker_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
