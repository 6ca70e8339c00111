package app.download.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog fragment whose dialog is built by its activity, which receives the fragment's tag.
 */
public class ExitDialogFragment extends DialogFragment {

    public interface Listener {
        Dialog onCreateDialogFragment(String tag, Bundle args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hosting activity must implement Listener, or this cast throws. The tag tells it
        // which dialog to build.
        return ((Listener) getActivity()).onCreateDialogFragment(getTag(), getArguments());
    }
}
