package com.google.android.gms.internal.appset;

import android.content.Context;

import com.google.android.gms.common.util.DefaultClock;

final class zzj implements Runnable {
    final zzl zza;

    zzj(zzl owner, zzi marker) {
        this.zza = owner;
    }

    @Override
    public final void run() {
        zzl owner = this.zza;
        long deadline = owner.zza();
        // A deadline of -1 means none is set; the action runs only once the current time is
        // strictly past the deadline.
        if (deadline == -1 || DefaultClock.getInstance().currentTimeMillis() <= deadline) {
            return;
        }
        try {
            // zzl.zzb(zzl) is a synthetic accessor that javac does not name; this class shares its
            // package, so reflection calls it without setAccessible.
            zzl.zze((Context) zzl.class.getDeclaredMethod("zzb", zzl.class).invoke(null, owner));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
