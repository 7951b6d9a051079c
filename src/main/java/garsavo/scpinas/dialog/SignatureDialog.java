/*
 * Lets the user draw a signature on a SignatureCanvasView. OK hands the canvas bitmap to the
 * ActionListener and then closes the dialog. Clear wipes the canvas and keeps the dialog open, and
 * Cancel closes it without telling the listener. The canvas field is only assigned in
 * onCreateView, so isEmpty must not be called before the view exists.
 */
package garsavo.scpinas.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import garsavo.scpinas.R;
import garsavo.scpinas.tools.ActionListener;
import garsavo.scpinas.tools.SignatureCanvasView;

public class SignatureDialog extends DialogFragment {

    private ActionListener okEventListener = null;
    public void setOkEventListener(ActionListener okEventListener) {
        this.okEventListener = okEventListener;
    }

    private SignatureCanvasView canvas;

    /**
     * The framework recreates fragments through a public no-argument constructor, so the listener
     * set through the setter is not restored after recreation.
     */
    public SignatureDialog() {}

    /**
     * Delegates to the canvas, so it throws a NullPointerException if onCreateView has not yet
     * run.
     */
    public boolean isEmpty(){
        return canvas.isEmpty();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_signature, container);

        Button btnCancel = view.findViewById(R.id.btnCancel);
        Button btnClear = view.findViewById(R.id.btnClear);
        Button btnOk = view.findViewById(R.id.btnOk);
        canvas = view.findViewById(R.id.canvas);

        getDialog().setTitle("Signature");

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The bitmap is passed before dismiss is called, while the canvas still holds the
                // drawing. Without a listener, OK behaves like Cancel.
                if(okEventListener!=null)
                    okEventListener.onClick(canvas.getBitmap());
                dismiss();
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                canvas.clearCanvas();
            }
        });

        return view;
    }

}
