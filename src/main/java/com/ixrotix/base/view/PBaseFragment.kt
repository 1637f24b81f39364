/*
 * Base fragment typed by its ViewBinding that logs lifecycle callbacks with the fragment id,
 * tracks whether it is paused and wires click listeners to itself. A subclass has to inflate its
 * layout and assign binding itself. binding must be set before any setViewOnClickListener call,
 * because reading an unset lateinit property throws UninitializedPropertyAccessException.
 */
package com.ixrotix.base.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

import kr.peldezo.base.android.logger

open class PBaseFragment<T: ViewBinding> : Fragment(), View.OnClickListener {
    /**
     * True until the first onResume, and again after each onPause.
     */
    var isPaused = true
        private set
    lateinit var binding: T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug("[onCreate] - $id")
    }

    override fun onStart() {
        super.onStart()
        logger.debug("[onStart] - $id")
    }

    override fun onResume() {
        super.onResume()
        logger.debug("[onResume] - $id")
        isPaused = false
    }

    override fun onPause() {
        super.onPause()
        logger.debug("[onPause] - $id")
        isPaused = true
    }

    override fun onStop() {
        super.onStop()
        logger.debug("[onStop] - $id")
    }

    override fun onDetach() {
        super.onDetach()
        logger.debug("[onDetach] - $id")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        logger.debug("[onDestroyView] - $id")
    }

    override fun onDestroy() {
        super.onDestroy()

        logger.debug("[onDestroy] - $id")
    }

    /**
     * With the no-argument Fragment constructor used here, the base returns null, so subclasses
     * override this to supply a view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.debug("[onCreateView] - $id")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        logger.debug("[setUserVisibleHint] - $isVisibleToUser - $id")
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        logger.debug("[onActivityCreated] - $id")
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Default handler only logs; subclasses override it to respond to views registered below.
     */
    override fun onClick(v: View) {
        logger.debug("[onClick] - " + v.javaClass + ", " + v.id)
    }

    fun setViewOnClickListener(vararg resId: Int) {
        for (id in resId) {
            binding.root.findViewById<View>(id).setOnClickListener(this)
        }
    }

    fun setViewOnClickListener(vararg view: View) {
        for (view in view) {
            view.setOnClickListener(this)
        }
    }

    /**
     * Same leaf-only walk as the activity version, starting at binding.root. ViewGroups, including
     * the root, never get the listener; only non-group descendants that are instances of cls do.
     */
    fun setViewOnClickListener(cls: Class<*>) {
        if (binding.root !is ViewGroup) {
            logger.debug("rootView is not ViewGroup")
            return
        }
        val root = binding.root as ViewGroup
        setViewOnClickListenerRecurcive(root, cls)
    }

    /**
     * With cls TextView, a Button nested two layouts deep also matches, since Button extends
     * TextView.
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
