// Stand-in for Google Play services Tasks (not reachable here): completion callback.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
