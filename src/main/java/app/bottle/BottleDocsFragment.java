/*
 * Shows a PDF whose file path arrives in the fragment arguments under the key pdf, opening it at
 * the first page. A missing bundle or key gives an empty path. Any exception raised while setting
 * up the viewer is reported with a centred long toast instead of propagating.
 */
package app.bottle;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

import java.io.File;

public class BottleDocsFragment extends Fragment
{
    public Bundle bundle;
    public String pdfPath;
    public PDFView pdfView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_bottle_pdf, container, false);

        // The cast assumes the host activity is MainActivity.
        if (getActivity() != null)
        {
            ((MainActivity) getActivity()).showBackArrow();
        }

        bundle = getArguments();

        if (bundle != null)
        {
            pdfPath = bundle.getString("pdf", "");
        }
        else
        {
            pdfPath = "";
        }

        pdfView = (PDFView) rootView.findViewById(R.id.pdfView);

        File file = new File(pdfPath);
        try
        {
            PDFView.Configurator configurator = pdfView.fromFile(file);
            configurator.defaultPage(0);
            configurator.load();
        }
        catch (Exception e)
        {
            // The placeholder is replaced by the string resource before the toast is built.
            CharSequence toastMsg = "";
            int duration = Toast.LENGTH_LONG;
            toastMsg = getResources().getString(R.string.error_pdf_not_found);
            Toast toast = Toast.makeText(getActivity(), toastMsg, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Adds nothing beyond the superclass; all setup happens in onCreateView.
        super.onCreate(savedInstanceState);
    }
}
