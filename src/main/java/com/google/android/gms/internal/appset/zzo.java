/*
 * Converts a Status and an optional zzc result into the outcome of the stored task.
 */
package com.google.android.gms.internal.appset;

import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.appset.zzc;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzo extends zze {
    final TaskCompletionSource zza;

    zzo(zzp owner, TaskCompletionSource taskCompletionSource) {
        this.zza = taskCompletionSource;
    }

    @Override
    public final void zzb(Status status, zzc result) {
        // A null result becomes a null AppSetIdInfo. TaskUtil sets that value as the result when
        // the status is successful, and otherwise fails the task with an ApiException carrying the
        // status.
        TaskUtil.setResultOrApiException(status, result != null ? new AppSetIdInfo(result.zzb(), result.zza()) : null, this.zza);
    }
}
