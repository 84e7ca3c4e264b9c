/*
 * Runs one download in a loader and reports it in a dialog that cannot be cancelled. init stores
 * the arguments statically, and onCreateView starts or reattaches to the load_Image loader under
 * the arguments' "id". The static handler turns load_Image's bundles into text and two progress
 * bars. An "end" message carries the saved file's path or an "error " text, and endLoad decodes it
 * into Sput.bmp, asks the Sput activity to show it or toasts an error, and closes the dialog. init
 * must run before the dialog is created, since onCreateView reads args.
 */
package ixsavio.base.dialogs;

import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ixsavio.base.R;
import ixsavio.pog.Sput;
import ixsavio.pog.load_Image;

/**
 * The download dialog: runs load_Image with the arguments given to init, shows its progress and
 * hands the loaded file to the viewer.
 */
public class frag_Dialog_Load_Files extends DialogFragment implements LoaderManager.LoaderCallbacks<String> {

    /** Takes load_Image's messages on the main thread while the dialog shows. */
    public static Handler handler;
    private static Bundle args;

    /** Keeps the arguments for the dialog created next. */
    public static void init(Bundle args_frag) {
        args = args_frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(false);
        View v = inflater.inflate(R.layout.frag_dialog_load_files, container, false);
        final TextView tv_msg = v.findViewById(R.id.tv_msg);
        final ProgressBar pb_1 = v.findViewById(R.id.pb_1);
        final ProgressBar pb_2 = v.findViewById(R.id.pb_2);
        // Cancel stops the copy; the dialog closes on load_Image's end message.
        v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                load_Image.work = false;
            }
        });

        // Recreated with each view, so messages reach the current dialog's widgets. A message of
        // type 0 also resets the text, both maxima and pb_2's step; any other type only moves
        // pb_1.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                if (data.getBoolean("end")) {
                    endLoad(data.getString("end_data"));
                    return;
                }
                if (data.getInt("type") == 0) {
                    tv_msg.setText(data.getString("msg"));
                    pb_1.setMax(data.getInt("tot_1"));
                    pb_2.setMax(data.getInt("tot_2"));
                    pb_2.setProgress(data.getInt("cur_2"));
                }
                pb_1.setProgress(data.getInt("cur_1"));
            }
        };

        // initLoader returns the existing loader when one with this id is already running.
        Loader<String> loader = getLoaderManager().initLoader(args.getInt("id"), args, this);
        // A dialog recreated after a rotation keeps the running download.
        if (savedInstanceState == null) loader.forceLoad();
        return v;
    }

    private void endLoad(String sName) {
        // A name starting with "error " is never decoded. A file that fails to decode also leaves
        // bmp null and ends in the toast.
        Sput.bmp = sName.startsWith("error ") ? null : BitmapFactory.decodeFile(sName);
        if (Sput.bmp == null) {
            Toast.makeText(getActivity(), R.string.st_Load_Error, Toast.LENGTH_LONG).show();
        } else {
            ((Sput) getActivity()).initImageSV();
        }
        dismiss();
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        return new load_Image(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }
}
