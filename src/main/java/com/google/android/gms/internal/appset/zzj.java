package com.google.android.gms.internal.appset;

import clock.WallClock;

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
        if (deadline == -1 || WallClock.getInstance().currentTimeMillis() <= deadline) {
            return;
        }
        zzl.zze(zzl.zzb(owner));
    }
}
