/*
 * Lists the user's saved trips. The list is read from a serialized file in the app's private files
 * directory and shown in a RecyclerView. onViewInflated must load the trips before it builds the
 * adapter, because loading replaces the trips list object. newInstance attaches the coordinator
 * activity and stores the OCVArgs in the arguments bundle under "args".
 */
package com.norvario.core.features.tagalong

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.utility.OCVArgs
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.ObjectInputStream
import java.util.ArrayList

/**
 * A simple [Fragment] subclass.
 * Use the [TagAlongTripsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class TagAlongTripsFragment : OCVFragment() {

    /**
     * Set in onViewInflated; reading them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView : RecyclerView
    private lateinit var viewManager : RecyclerView.LayoutManager
    private lateinit var viewAdapter : RecyclerView.Adapter<*>


    /**
     * Starts empty and stays empty when no saved file exists; a successful load replaces it with a
     * new list.
     */
    private var trips : MutableList<Trip> = ArrayList()


    override fun setLayoutID() {
        super.layoutID = R.layout.tag_along_view_trips
    }

    override fun onViewInflated() {
        // Must come first: an adapter built before this would still hold the old empty list.
        loadPreviousTrips()

        viewManager = LinearLayoutManager(context)
        viewAdapter = TripsAdapter(trips, context)

        recyclerView = (findViewById(R.id.rvViewTrips) as RecyclerView).apply {
            // Lets RecyclerView skip re-measuring itself when the adapter's contents change.
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

    }

    private fun loadPreviousTrips() {
        // Reads the file written elsewhere as a serialized list; if it is absent the
        // FileInputStream constructor throws and the list stays empty.
        val stream = try {
            ObjectInputStream(FileInputStream(context?.filesDir?.path + "/tagAlong.txt"))
        } catch (e: FileNotFoundException) {
            return
        }
        // Only FileNotFoundException is caught above; errors while reading or casting the object
        // pass out of this method.
        trips = stream.readObject() as MutableList<Trip> //Deserialize the trips
        stream.close()
    }

    override fun onClick(view: View?) {
    }

    companion object {
        @JvmStatic
        fun newInstance(args : OCVArgs, activity : CoordinatorActivity): BaseFragment {
            val ret = TagAlongTripsFragment()
            ret.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            ret.setArguments(bundle)
            return ret
        }
    }
}
