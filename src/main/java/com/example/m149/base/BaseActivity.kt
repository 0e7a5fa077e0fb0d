/*
 * Base for activities whose view binding class is found by reflection from the subclass's type
 * argument. onCreate inflates and sets that binding first and then calls initView and initData in
 * that order, so both can use mBinding. Window focus changes update hasFocusState and the isFront
 * flag.
 */
package com.example.m149.base

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.flow.MutableStateFlow

abstract class BaseActivity<DB : ViewBinding> : AppCompatActivity() {
    protected lateinit var mBinding: DB

    val hasFocusState = MutableStateFlow(false)


    open fun layoutId(): Int {
        return 0
    }

    abstract fun initView(savedInstanceState: Bundle?)

    abstract fun initData()

    private var isFront: Boolean = false



    @Suppress("UNCHECKED_CAST")
    private fun initViewDataBinding() {
        // This only works when the concrete class directly extends BaseActivity with a real
        // binding type, such as BaseActivity<ActivityMainBinding>; otherwise the cast throws.
        val type = javaClass.genericSuperclass
        val types = (type as ParameterizedType).actualTypeArguments.map { it as Class<*> }
        val clazz = types.first { ViewBinding::class.java.isAssignableFrom(it) }
        // inflate(LayoutInflater) is the static factory on binding classes, which is why the
        // receiver is null.
        val method = clazz.getDeclaredMethod("inflate", LayoutInflater::class.java)
        mBinding = method.invoke(null, layoutInflater) as DB
        setContentView(mBinding.root)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViewDataBinding()
        initView(savedInstanceState)
        initData()
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hasFocusState.value=hasFocus
        isFront = hasFocus
    }

    protected fun isFront(): Boolean {
        return isFront
    }

    protected fun setFront(front: Boolean) {
        isFront = front
    }



}
