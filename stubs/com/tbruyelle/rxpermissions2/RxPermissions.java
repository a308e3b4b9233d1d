// Stands in for com.tbruyelle.rxpermissions2's RxPermissions (not served by any registry): answers
// whether permissions are granted, and asks the system for the missing ones through a headless
// fragment, emitting the user's answer when it comes.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

public class RxPermissions {
    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Emits, on the main thread, whether all permissions are granted: at once when they are, else
     * once the user has answered the request for the missing ones.
     */
    public Observable<Boolean> request(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return Observable.just(true);
        }
        Asker asker = new Asker();
        mActivity.getFragmentManager().beginTransaction().add(asker, null).commit();
        mActivity.getFragmentManager().executePendingTransactions();
        asker.requestPermissions(missing.toArray(new String[0]), 42);
        return asker.answer;
    }

    /** Receives the system's answer to one request, then leaves the activity. */
    public static class Asker extends Fragment {
        private final AsyncSubject<Boolean> answer = AsyncSubject.create();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            answer.onNext(granted);
            answer.onComplete();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
