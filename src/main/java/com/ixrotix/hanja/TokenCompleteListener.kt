package com.ixrotix.hanja

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GetTokenResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the continuation once with the ID token, or with null when the task failed.
 */
class TokenCompleteListener(private val continuation: Continuation<String?>) : OnCompleteListener<GetTokenResult> {
    private var resumed = false

    override fun onComplete(task: Task<GetTokenResult>) {
        if (resumed) return
        resumed = true
        continuation.resume(if (task.isSuccessful) task.result?.token else null)
    }
}
