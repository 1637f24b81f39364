/*
 * Base activity that logs each lifecycle callback, tracks whether it is paused, swaps fragments
 * into one container view and wires click listeners to itself. setFragmentContainerViewId must be
 * called before replaceFragment, which otherwise only logs and returns. Views registered through
 * any setViewOnClickListener overload report to onClick, which by default only logs the view class
 * and id, so subclasses override it to react.
 */
package com.ixrotix.base.view

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import kr.peldezo.base.android.logger
import kr.peldezo.base.android.rootView

open class PBaseActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * True from construction until the first onResume, and again after every onPause.
     */
    var isPaused = true
        private set
    /**
     * -1 means no container has been set yet.
     */
    private var mContainerViewId = -1

    /**
     * The last fragment in the manager's list, or null when none is added.
     */
    val topFragment: Fragment?
        get() {
            val fragmentManager = supportFragmentManager
            val fragments = fragmentManager.fragments
            return if (fragments.isNotEmpty()) fragments[fragments.size - 1] else null
        }


    /**
     * On API 26 exactly, the request is dropped and the orientation stays as it was.
     */
    override fun setRequestedOrientation(requestedOrientation: Int) {
        if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
            super.setRequestedOrientation(requestedOrientation)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug("[onCreate]")
    }

    override fun onStart() {
        super.onStart()
        logger.debug("[onStart]")
    }

    override fun onResume() {
        super.onResume()
        logger.debug("[onResume]")
        isPaused = false
    }

    override fun onPause() {
        super.onPause()
        logger.debug("[onPause]")
        isPaused = true
    }

    override fun onStop() {
        super.onStop()
        logger.debug("[onStop]")
    }

    override fun onRestart() {
        super.onRestart()
        logger.debug("[onRestart]")
    }

    override fun onDestroy() {
        super.onDestroy()
        logger.debug("[onDestroy]")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        logger.debug("[onNewIntent]")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        logger.debug("[onActivityResult]")
    }

    fun setFragmentContainerViewId(containerViewId: Int) {
        mContainerViewId = containerViewId
    }

    /**
     * commit is asynchronous, so the new fragment shows up in topFragment only after the
     * transaction runs.
     */
    fun replaceFragment(fragment: Fragment) {
        logger.debug("[replaceFragment]")
        if (mContainerViewId == -1) {
            logger.debug("containerViewId is null")
            return
        }
        supportFragmentManager
                .beginTransaction()
                .replace(mContainerViewId, fragment)
                .commit()
    }

    override fun onBackPressed() {
        logger.debug("[onBackPressed]")
        super.onBackPressed()
    }

    override fun onClick(v: View) {
        logger.debug("[onClick] - " + v.javaClass + ", " + v.id)
    }

    /**
     * Looks up each id under rootView and points its click listener at this activity.
     */
    fun setViewOnClickListener(vararg resId: Int) {
        for (id in resId) {
            rootView.findViewById<View>(id).setOnClickListener(this)
        }
    }

    fun setViewOnClickListener(vararg view: View) {
        for (view in view) {
            view.setOnClickListener(this)
        }
    }

    /**
     * Attaches this activity as listener to each leaf view under rootView that is an instance of
     * cls. The root and nested ViewGroups never get it themselves, so passing a ViewGroup subclass
     * matches nothing.
     */
    fun setViewOnClickListener(cls: Class<*>) {
        val root = rootView ?: run {
            logger.debug("rootView is null")
            return
        }
        if (root !is ViewGroup) {
            logger.debug("rootView is not ViewGroup")
            return
        }
        setViewOnClickListenerRecurcive(root, cls)
    }

    /**
     * Depth-first walk: with cls Button, a Button inside a LinearLayout inside the root is reached
     * by one recursive call and gets the listener.
     */
    private fun setViewOnClickListenerRecurcive(viewGroup: ViewGroup, cls: Class<*>) {
        val childCount = viewGroup.childCount
        for (i in 0 until childCount) {
            val childAt = viewGroup.getChildAt(i)
            if (childAt is ViewGroup) {
                setViewOnClickListenerRecurcive(childAt, cls)
            } else {
                if (cls.isInstance(childAt)) {
                    childAt.setOnClickListener(this)
                }
            }
        }
    }
}
