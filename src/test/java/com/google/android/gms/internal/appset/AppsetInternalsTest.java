package com.google.android.gms.internal.appset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The project's own copies of the play-services-appset classes (zzf, zzg, zzj, zzm, zzo) are the
 * ones that load in place of the AAR's, and do what their comments say. The frames that ran tell which
 * copy loaded: the project's are compiled from zzX.java, the AAR's name the library instead.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsetInternalsTest {
    private static final long ID_LIFETIME_MS = 390L * 24 * 60 * 60 * 1000;

    private static boolean ranFromProjectSource(List<StackTraceElement> frames, Class<?> type) {
        return frames.stream().anyMatch(f -> f.getClassName().equals(type.getName())
                && (type.getSimpleName() + ".java").equals(f.getFileName()));
    }

    @Test
    public void zzgSendsQueryThenCallbackAndZzoCompletesTheTask() throws RemoteException {
        List<Object> serviceGot = new ArrayList<>();
        // Plays the Play services side of IAppSetService: reads the call, answers through the callback binder.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                data.enforceInterface("com.google.android.gms.appset.internal.IAppSetService");
                serviceGot.add(code);
                serviceGot.add(zzc.zza(data, com.google.android.gms.appset.zza.CREATOR));
                IBinder callback = data.readStrongBinder();
                Parcel answer = Parcel.obtain();
                answer.writeInterfaceToken("com.google.android.gms.appset.internal.IAppSetIdCallback");
                zzc.zzb(answer, Status.RESULT_SUCCESS);
                zzc.zzb(answer, new com.google.android.gms.appset.zzc("set-id-7", AppSetIdInfo.SCOPE_DEVELOPER));
                callback.transact(1, answer, null, IBinder.FLAG_ONEWAY);
                answer.recycle();
                reply.writeNoException();
                return true;
            }
        };
        TaskCompletionSource<AppSetIdInfo> source = new TaskCompletionSource<>();
        List<StackTraceElement> frames = new ArrayList<>();
        source.getTask().addOnCompleteListener(Runnable::run, t -> frames.addAll(Arrays.asList(new Throwable().getStackTrace())));

        new zzg(service).zzc(new com.google.android.gms.appset.zza(null, null), new zzo(null, source));

        assertEquals(1, serviceGot.get(0));
        assertTrue(serviceGot.get(1) instanceof com.google.android.gms.appset.zza);
        AppSetIdInfo info = source.getTask().getResult();
        assertEquals("set-id-7", info.getId());
        assertEquals(AppSetIdInfo.SCOPE_DEVELOPER, info.getScope());
        assertTrue(ranFromProjectSource(frames, zzo.class));
        assertTrue(ranFromProjectSource(frames, zzg.class));
    }

    @Test
    public void zzoCompletesWithNullDetailsOrTheStatusError() {
        TaskCompletionSource<AppSetIdInfo> noId = new TaskCompletionSource<>();
        new zzo(null, noId).zzb(Status.RESULT_SUCCESS, null);
        assertTrue(noId.getTask().isSuccessful());
        assertNull(noId.getTask().getResult());

        TaskCompletionSource<AppSetIdInfo> failed = new TaskCompletionSource<>();
        new zzo(null, failed).zzb(Status.RESULT_INTERNAL_ERROR, new com.google.android.gms.appset.zzc("unused", 1));
        Task<AppSetIdInfo> task = failed.getTask();
        assertTrue(task.getException() instanceof ApiException);
        assertEquals(CommonStatusCodes.INTERNAL_ERROR, ((ApiException) task.getException()).getStatusCode());
    }

    @Test
    public void zzjClearsTheIdOnlyWhenItsLifetimeHasPassed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("app_set_id_storage", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        prefs.edit().putString("app_set_id", "old").putLong("app_set_id_last_used_time", now - ID_LIFETIME_MS - 60_000).commit();

        // The library's zzl schedules zzj at once on its own thread.
        zzl owner = new zzl(context);
        for (int i = 0; i < 500 && (prefs.contains("app_set_id") || prefs.contains("app_set_id_last_used_time")); i++) Thread.sleep(20);
        assertFalse(prefs.contains("app_set_id"));
        assertFalse(prefs.contains("app_set_id_last_used_time"));

        new zzj(owner, null).run(); // no deadline (-1): nothing to do
        prefs.edit().putString("app_set_id", "fresh").putLong("app_set_id_last_used_time", now - ID_LIFETIME_MS + 60_000).commit();
        new zzj(owner, null).run();
        assertEquals("fresh", prefs.getString("app_set_id", null));

        prefs.edit().putLong("app_set_id_last_used_time", now - ID_LIFETIME_MS - 60_000).commit();
        List<StackTraceElement> frames = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener =
                (p, key) -> frames.addAll(Arrays.asList(new Throwable().getStackTrace()));
        prefs.registerOnSharedPreferenceChangeListener(listener);
        new zzj(owner, null).run();
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        assertFalse(prefs.contains("app_set_id"));
        assertTrue(ranFromProjectSource(frames, zzj.class));
    }
}
