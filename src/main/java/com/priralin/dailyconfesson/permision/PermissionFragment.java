/*
 * A storage-permission dialog. When OK is tapped it dismisses itself and, if write access is not
 * yet granted, requests write and read external storage together. The outcome is reported to a
 * PermissionListener as grant or deny. onRequestPermissionsResult calls the listener without a
 * null check, so the fragment must be built with the listener constructor.
 */
package com.priralin.dailyconfesson.permision;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.priralin.dailyconfesson.R;

public class PermissionFragment extends DialogFragment {

    /**
     * The request code ties the requestPermissions call to the matching case in
     * onRequestPermissionsResult.
     */
    final int REQUEST_WRITE_STORAGE = 112;
    PermissionListener permissionListener;

    public PermissionFragment() {

    }

    /**
     * The lint suppression allows a fragment constructor that takes arguments.
     */
    @SuppressLint("ValidFragment")
    public PermissionFragment(PermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is not shown as a dialog. Otherwise a transparent
        // background lets the layout draw its own, and the width fills the screen.
        Dialog dialog = getDialog();
        if (dialog != null) {

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_app_permission, container);
    }

    @SuppressLint("ResourceType")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The font is loaded from assets each time the view is created; a missing asset file
        // throws.
        Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NunitoSemiBold.ttf");

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtPermissionMessage = (TextView) view.findViewById(R.id.txtPermissionMessage);
        TextView txtOkay = (TextView) view.findViewById(R.id.txtOkay);

        txtTitle.setTypeface(custom_font);
        txtPermissionMessage.setTypeface(custom_font);
        txtOkay.setTypeface(custom_font);

        txtOkay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getDialog().dismiss();

                // Only write access is checked. If it is already granted, the dialog closes and
                // the listener is never called.
                boolean writePermissionCheck = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

                if (writePermissionCheck == false) {
                    // Both branches issue the same request, so the rationale result does not
                    // change what happens.
                    if (!PermissionFragment.this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                            !PermissionFragment.this.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {

                        // Requesting through the fragment routes the result to this fragment's
                        // onRequestPermissionsResult.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
                    }
                }
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // Only the first result, for write access, decides the outcome. An empty result
                // array, as from a cancelled request, counts as deny.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    System.out.println("===== PermissionFrg onPermissionGrant");
                    permissionListener.onPermissionGrant();

                } else {
                    System.out.println("===== PermissionFrg onPermissionDeny");
                    permissionListener.onPermissionDeny();
                }
                return;
            }
        }
    }


}
