/** Stand-in for RxPermissions 0.10 (com.tbruyelle.rxpermissions2, not served here): only the members this app calls. */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Asks for runtime permissions and hands the answers back as Observables. Permissions already
 * granted are answered at once; the others are asked through a headless fragment added to the
 * activity, whose onRequestPermissionsResult delivers the user's answer.
 */
public class RxPermissions {
    static final String TAG = "RxPermissions";
    private final FragmentActivity mActivity;
    private ResultFragment mFragment;

    public RxPermissions(@NonNull FragmentActivity activity) {
        mActivity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** One Boolean: whether all the permissions are granted. */
    public Observable<Boolean> request(final String... permissions) {
        return requestEach(permissions).toList().map(list -> {
            for (Permission p : list) if (!p.granted) return false;
            return true;
        }).toObservable();
    }

    /** One Permission per name, in the order given. The request is made on subscribe. */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(() -> {
            List<Observable<Permission>> answers = new ArrayList<>();
            List<String> ask = new ArrayList<>();
            for (String name : permissions) {
                if (isGranted(name)) {
                    answers.add(Observable.just(new Permission(name, true, false)));
                    continue;
                }
                ResultFragment f = fragment();
                PublishSubject<Permission> subject = f.mSubjects.get(name);
                if (subject == null) {
                    subject = PublishSubject.create();
                    f.mSubjects.put(name, subject);
                    ask.add(name);
                }
                answers.add(subject);
            }
            if (!ask.isEmpty()) mFragment.ask(ask.toArray(new String[0]));
            return Observable.concat(answers);
        });
    }

    private ResultFragment fragment() {
        if (mFragment == null) {
            FragmentManager fm = mActivity.getSupportFragmentManager();
            mFragment = (ResultFragment) fm.findFragmentByTag(TAG);
            if (mFragment == null) {
                mFragment = new ResultFragment();
                // may be called while the manager runs transactions, so no commitNow: the fragment asks once created
                fm.beginTransaction().add(mFragment, TAG).commitAllowingStateLoss();
            }
        }
        return mFragment;
    }

    /** Headless fragment that owns the request and receives its result. */
    public static class ResultFragment extends Fragment {
        private static final int REQUEST_CODE = 42;
        final Map<String, PublishSubject<Permission>> mSubjects = new HashMap<>();
        private final List<String> mPending = new ArrayList<>();

        void ask(String[] permissions) {
            if (getHost() != null) requestPermissions(permissions, REQUEST_CODE);
            else for (String p : permissions) mPending.add(p);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (!mPending.isEmpty()) {
                requestPermissions(mPending.toArray(new String[0]), REQUEST_CODE);
                mPending.clear();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE) return;
            for (int i = 0; i < permissions.length; i++) {
                PublishSubject<Permission> subject = mSubjects.remove(permissions[i]);
                if (subject == null) continue;
                boolean granted = grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                subject.onNext(new Permission(permissions[i], granted, !granted && shouldShowRequestPermissionRationale(permissions[i])));
                subject.onComplete();
            }
        }
    }
}
