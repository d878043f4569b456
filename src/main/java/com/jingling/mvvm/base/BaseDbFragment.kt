/*
 * Fixes fragment start-up: onCreateView inflates layoutId(), then onViewCreated sets the activity,
 * view model and binding. It then calls initView, createObserver and initData in that order, so
 * each step may use what the earlier ones set.
 */
package com.jingling.mvvm.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.ParameterizedType

/** The view model and the binding come from the type arguments. */
abstract class BaseDbFragment<VM : ViewModel, DB : Any> : Fragment() {
    lateinit var mViewModel: VM
    lateinit var mDatabind: DB
    lateinit var mActivity: FragmentActivity

    abstract fun layoutId(): Int

    abstract fun initView(savedInstanceState: Bundle?)

    open fun createObserver() {}

    open fun initData() {}

    fun isFragmentDestroy() = !isAdded || isRemoving

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layoutId(), container, false)

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mActivity = requireActivity()
        // Only the direct superclass's type arguments are read, so a subclass must itself extend
        // BaseDbFragment with concrete types.
        val types = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
        mViewModel = ViewModelProvider(this).get(types[0] as Class<VM>)
        // The binding class needs a public constructor that takes the root View.
        mDatabind = (types[1] as Class<DB>).getConstructor(View::class.java).newInstance(view)
        initView(savedInstanceState)
        createObserver()
        initData()
    }
}
