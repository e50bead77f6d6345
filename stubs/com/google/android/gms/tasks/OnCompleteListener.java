package com.google.android.gms.tasks;

import com.bridavel.GoogleSignInTask;

/**
 * Stand-in for Play services' OnCompleteListener (play-services-tasks). In this code the task type
 * is the renamed wrapper GoogleSignInTask, so the listener takes that.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(GoogleSignInTask<TResult> task);
}
