package com.prisatec.missionimpossibleringtones;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android's part of showDialog: it prepares a managed dialog each time it shows it, also one made
 * before; Robolectric's ShadowActivity prepares it only when it creates it.
 */
@Implements(Activity.class)
public class PreparingShadowActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
