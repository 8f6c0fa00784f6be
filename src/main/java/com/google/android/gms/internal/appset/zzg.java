/*
 * Wraps an IBinder for client calls. zzc obtains a parcel from the inherited zza, writes the zza
 * query and then the zzf callback into it, and passes the parcel with the number 1 to the
 * inherited zzb.
 */
package com.google.android.gms.internal.appset;

import com.google.android.gms.appset.zza;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzg extends com.google.android.gms.internal.appset.zza implements IInterface {
    zzg(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.appset.internal.IAppSetService");
    }

    public final void zzc(zza query, zzf callback) throws RemoteException {
        Parcel parcelZza = zza();
        zzc.zzb(parcelZza, query);
        zzc.zzc(parcelZza, callback);
        zzb(1, parcelZza);
    }
}
