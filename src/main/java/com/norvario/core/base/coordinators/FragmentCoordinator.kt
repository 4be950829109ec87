/*
 * A single process-wide coordinator, bound to the activity passed to createInstance, drives
 * fragment navigation in R.id.fragment_layout. newFragment commits replace transactions and
 * records new fragments on fragStack; a BaseFragment whose hash was already opened is instead
 * brought to the front by popping. Pops run on the main thread and unwind fragStack, the hash map
 * and the FragmentManager back stack together. They then run the popped-listeners registered for
 * that fragment and cancel NetworkCoordinator threads. Closing the last fragment launches the home
 * screen instead.
 */
package com.norvario.core.base.coordinators

import android.content.Intent
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.bugsnag.android.Bugsnag
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.transactions.Delegate
import java.util.Queue
import java.util.Stack
import java.util.concurrent.ConcurrentLinkedDeque

class FragmentCoordinator private constructor(val activity: ManifestActivity) {

    val manager: FragmentManager = activity.supportFragmentManager
    /**
     * Fragments in the order they were opened here; its size drives the back-button state and the
     * close-or-pop choice.
     */
    val fragStack = Stack<Fragment>()

    private val listeners: Queue<Delegate> = ConcurrentLinkedDeque()
    /**
     * Maps each listener to the fragment whose pop should fire it. addOnFragmentPoppedListener
     * fills it alongside the queue, which the !! lookup during a pop relies on.
     */
    private val listenerMap: HashMap<Delegate, BaseFragment> = HashMap()
    /**
     * Open BaseFragments by hash; the hash is also the back stack entry name, so a later pop by
     * that name removes the fragment's entry.
     */
    private val fragments: MutableMap<String, Fragment> = HashMap()

    var childFragmentManager: FragmentManager? = null

    fun newFragment(fragment: Fragment) {
        /* Reset states first */
        activity.hideCacheMessage()
        activity.stopLoading()
        // Commits are skipped on a destroyed or finishing activity; in that case the else branch
        // only leaves a breadcrumb.
        if (!activity.isDestroyed && !activity.isFinishing && !manager.isDestroyed) {
            /* Move the fragment on top of the stack -- will stop all active threads */
            NetworkCoordinator.getInstance().cancelThreads()
            val isBase = fragment is BaseFragment
            // Plain fragments are always added; a BaseFragment is added only the first time its
            // hash is seen.
            if (!isBase || !fragments.containsKey(fragment.hash)) {
                if (isBase) {
                    fragments[fragment.hash] = fragment
                }
                // The first fragment is shown without transition animations.
                if (manager.fragments.isEmpty()) {
                    manager.beginTransaction()
                        .replace(R.id.fragment_layout, fragment)
                        .addToBackStack(if (isBase) fragment.hash else "")
                        .commitAllowingStateLoss()
                } else {
                    manager.beginTransaction()
                        .setCustomAnimations(
                            R.anim.enter_right, R.anim.fade_out, R.anim.fade_in,
                            R.anim.leave_right
                        )
                        .replace(R.id.fragment_layout, fragment)
                        .addToBackStack(if (isBase) fragment.hash else "")
                        .commitAllowingStateLoss()
                }
                fragStack.push(fragment)
                fragment.setUserVisibleHint(true)
            } else {
                bringToFront(fragment)
            }

            /* Show and hide the back button accordingly */
            if (fragStack.size > 1) {
                activity.showBackButton()
            } else {
                activity.hideBackButton()
            }
        } else {
            try {
                val mClass = fragment::class.java
                // requireArguments throws when the fragment has no arguments, which the catch
                // turns into the unknown-title breadcrumb.
                val title = fragment.requireArguments().getString("title")
                Bugsnag.leaveBreadcrumb("Fragment manager was destroyed attempting to open $mClass fragment with title $title")
            } catch (exception: Exception) {
                Bugsnag.leaveBreadcrumb("Fragment manager was destroyed attempting to open ${fragment::class.java} with unknown title")
            }
        }
    }

    private fun bringToFront(fragment: BaseFragment) {
        // Pops one fragment per pass until the top BaseFragment's hash matches, ignoring case. The
        // bound is re-read each pass as fragStack shrinks.
        var loops = 0
        while (loops < fragStack.size && manager.backStackEntryCount != 0) {
            if (fragStack.peek() is BaseFragment) {
                val baseFragment = fragStack.peek() as BaseFragment
                if (baseFragment.hash != null && baseFragment.hash!!.equals(fragment.hash, ignoreCase = true)) {
                    return
                }
            }
            popBackStack()
            loops++
        }
    }

    fun clearBackStack() {
        NetworkCoordinator.getInstance().cancelThreads()
        if (manager.backStackEntryCount > 1) {
            // Pops every entry above the first one and keeps the first, since flags 0 is not
            // inclusive.
            manager.popBackStack(manager.getBackStackEntryAt(0).id, 0)
        }
    }

    @JvmOverloads
    fun popBackStack(fragment: BaseFragment? = null) {
        // FragmentManager must be used on the main thread, so calls from other threads are posted
        // to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            popFragmentsFromBackStack(fragment, shouldClose = true)
        } else {
            activity.runOnUiThread { popFragmentsFromBackStack(fragment, shouldClose = true) }
        }
        /* Show and hide the back button accordingly */
        if (fragStack.size <= 1) {
            activity.hideBackButton()
        }
    }

    @JvmOverloads
    fun popBackStackNoClose(fragment: BaseFragment? = null) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            popFragmentsFromBackStack(fragment, shouldClose = false)
        } else {
            activity.runOnUiThread { popFragmentsFromBackStack(fragment, shouldClose = false) }
        }
        /* Show and hide the back button accordingly */
        if (fragStack.size <= 1) {
            activity.hideBackButton()
        }
    }

    private fun popFragmentsFromBackStack(fragment: BaseFragment?, shouldClose: Boolean) {
        activity.stopLoading()
        // With one fragment left, closing launches the home screen rather than emptying the
        // container.
        if (fragStack.size <= 1 && shouldClose) {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        } else {
            val tempFrag = fragStack.peek()
            if (tempFrag is BaseFragment) {
                // A null argument pops whatever BaseFragment is on top. Otherwise only a top
                // fragment with the same hash is popped, and a non-BaseFragment on top is never
                // popped.
                if (fragment == null || (tempFrag.hash == fragment.hash)) {
                    val poppedFragment = fragStack.pop()
                    if (poppedFragment is BaseFragment) {
                        if (fragments.containsKey(poppedFragment.hash)) {
                            fragments.remove(poppedFragment.hash)
                            // An inclusive pop by name removes that entry and any above it on the
                            // manager's back stack.
                            manager.popBackStack(poppedFragment.hash, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        } else {
                            manager.popBackStack()
                        }
                    } else {
                        manager.popBackStack()
                    }
                    // Add current listeners to temp queue; then add this queue to current listeners queue
                    val tempQueue: Queue<Delegate> = ConcurrentLinkedDeque()
                    while (!listeners.isEmpty()) {
                        val delegate = listeners.poll()
                        // The queue is drained and rebuilt: listeners tied to the popped hash run,
                        // and the rest are re-queued in order. The cast holds because the popped
                        // fragment is the one peeked above.
                        if (delegate != null && poppedFragment != null && listenerMap[delegate]!!.hash == (poppedFragment as BaseFragment).hash) {
                            delegate.execute()
                        } else if (delegate != null) {
                            tempQueue.offer(delegate)
                        }
                    }
                    listeners.addAll(tempQueue)
                    /* End listeners */
                    /* Stop any lingering network activities */
                    NetworkCoordinator.getInstance().cancelThreads()
                    activity.hideCacheMessage()
                }
            }
        }
    }

    fun removeOnFragmentPoppedListener(listener: Delegate) {
        listeners.remove(listener)
        listenerMap.remove(listener)
    }

    fun addOnFragmentPoppedListener(listener: Delegate, fragment: BaseFragment) {
        listeners.offer(listener)
        listenerMap[listener] = fragment
    }

    companion object {
        /**
         * One coordinator per process; createInstance must run before getInstance is called, or
         * getInstance throws.
         */
        private var coordinator: FragmentCoordinator? = null

        fun createInstance(activity: ManifestActivity) {
            // A later call replaces the coordinator, along with its stack, map and listeners.
            coordinator = FragmentCoordinator(activity)
        }

        fun getInstance(): FragmentCoordinator
            = coordinator!!
    }
}
