package com.google.android.gms.internal.appset;

import appsetid.AppSetIdResult;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface zzf extends IInterface {
    /**
     * Binder callback delivering a status together with a result that may be null.
     */
    void zzb(Status status, AppSetIdResult result);
}
