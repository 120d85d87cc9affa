/*
 * Draws two GraphView charts from a recorded impact data set: acceleration against time as a line
 * with a dot at each sample, and peak g against velocity change as a scatter. The arrays come from
 * the map constructor or, after recreation, from saved state; onCreateView configures both graphs
 * and then calls setData to fill them. A double tap on the acceleration chart zooms back to its
 * first series' full extent.
 */
package com.obvotia.bluebird.ui.plot

import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.obvotia.bluebird.R
import com.jjoe64.graphview.DefaultLabelFormatter
import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.GridLabelRenderer
import com.jjoe64.graphview.series.DataPoint
import com.jjoe64.graphview.series.LineGraphSeries
import com.jjoe64.graphview.series.PointsGraphSeries
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.floor

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class PlotFragment (): Fragment() {
    /**
     * Parallel arrays read by shared index: mIndex sets how many time and impact samples setData
     * plots, and mPeakg pairs with mVelocityChange.
     */
    lateinit var mIndex: IntArray
    lateinit var mTime: DoubleArray
    lateinit var mImpact: DoubleArray
    lateinit var mPeakg: DoubleArray
    lateinit var mVelocityChange: DoubleArray

    private lateinit var mAccelerationPlot: GraphView
    private lateinit var mPeakgVcPlot: GraphView

    /**
     * A missing key makes the cast fail; the lists are copied into primitive arrays.
     */
    constructor(data: Map<String, List<Any>>) : this() {
        mIndex = (data["ImpactIndex"] as MutableList<Int>).toIntArray()
        mTime = (data["Timestamp"] as MutableList<Double>).toDoubleArray()
        mImpact = (data["Impact"] as MutableList<Double>).toDoubleArray()
        mPeakg = (data["PeakG"] as MutableList<Double>).toDoubleArray()
        mVelocityChange = (data["VelocityChange"] as MutableList<Double>).toDoubleArray()
    }

    // Limit the max number of plotted data point
    private val MAX_PLOT_DATA = 100000

    // Setup gesture detector
    private val mGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Resets the view to the first series' full time range and highest value; the lower Y
        // bound stays as it was.
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Auto zoom on double tap
            mAccelerationPlot.viewport.setMinX(mAccelerationPlot.series[0].lowestValueX)
            mAccelerationPlot.viewport.setMaxX(mAccelerationPlot.series[0].highestValueX)
            mAccelerationPlot.viewport.setMaxY(mAccelerationPlot.series[0].highestValueY)

            return true
        }
    })

    /**
     * Saves the five arrays under the keys onCreateView reads back, so all must be set by then.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntArray("mIndex", mIndex)
        outState.putDoubleArray("mTime", mTime)
        outState.putDoubleArray("mImpact", mImpact)
        outState.putDoubleArray("mPeakg", mPeakg)
        outState.putDoubleArray("mVelocityChange", mVelocityChange)
    }

    /* Update plot data */
    fun setData() {
        // Pairs each peak g with its velocity change so they stay together when sorted.
        data class peakgVC(val peakg: Double, val vc: Double)

        // Create series
        val accelerationSeries = LineGraphSeries<DataPoint>()
        val accelerationPeakSeries = PointsGraphSeries<DataPoint>()
        val peakgVcSeries = PointsGraphSeries<DataPoint>()

        // Remove previous data
        mAccelerationPlot.removeAllSeries()

        // Add new data
        for (i in mIndex.indices) {
            /**
             * GraphView's appendData expects increasing X, so a sample whose time is not past the
             * last appended one is skipped; times 1.0, 2.0, 2.0, 3.0 plot three points.
             */
            if (mTime[i] > accelerationSeries.highestValueX) {
                accelerationSeries.appendData(
                    DataPoint(mTime[i], mImpact[i]),
                    true,
                    MAX_PLOT_DATA
                )
                // The same points again, drawn as dots over the line; the last argument caps each
                // series at MAX_PLOT_DATA points.
                accelerationPeakSeries.appendData(
                    DataPoint(mTime[i], mImpact[i]),
                    true,
                    MAX_PLOT_DATA
                )
            }
        }
        accelerationPeakSeries.shape = PointsGraphSeries.Shape.POINT
        accelerationPeakSeries.size = 10.0f

        // Update acceleration plot
        mAccelerationPlot.addSeries(accelerationSeries)
        mAccelerationPlot.addSeries(accelerationPeakSeries)
        // Fits the acceleration view to the data's time span and peak value.
        mAccelerationPlot.viewport.setMinX(accelerationSeries.lowestValueX)
        mAccelerationPlot.viewport.setMaxX(accelerationSeries.highestValueX)
        mAccelerationPlot.viewport.setMaxY(accelerationSeries.highestValueY)

        // Compose and sort peakg and velocity change pair data
        val peakgVcData = arrayListOf<peakgVC>()
        for (i in mPeakg.indices)
            peakgVcData.add(peakgVC(mPeakg[i], mVelocityChange[i]))
        mPeakgVcPlot.removeAllSeries()
        // Sorted by velocity change because it becomes the X value appended below, which must
        // increase.
        if (peakgVcData.size > 1)
        peakgVcData.sortBy { it.vc }

        // Update peakg - velocity change plot
        for (i in mPeakg.indices) {
            peakgVcSeries.appendData(DataPoint(peakgVcData[i].vc, peakgVcData[i].peakg), true, MAX_PLOT_DATA)
        }
        mPeakgVcPlot.addSeries(peakgVcSeries)
        peakgVcSeries.shape = PointsGraphSeries.Shape.POINT
        peakgVcSeries.size = 10.0f
        // Bounds snap outward to multiples of 0.2 on X and 50 on Y; e.g. velocity changes 0.33 to
        // 1.07 give 0.2 to 1.2, and peaks 37 to 180 give 0 to 200.
        mPeakgVcPlot.viewport.setMinX(floor(peakgVcSeries.lowestValueX/0.2) * 0.2)
        mPeakgVcPlot.viewport.setMaxX(ceil(peakgVcSeries.highestValueX/0.2) * 0.2)
        mPeakgVcPlot.viewport.setMinY(floor(peakgVcSeries.lowestValueY/50) * 50)
        mPeakgVcPlot.viewport.setMaxY(ceil(peakgVcSeries.highestValueY/50) * 50)
    }

    private var param1: String? = null
    private var param2: String? = null

    /**
     * Reads param1 and param2 from the arguments when present.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Retrieve saved data
        if (savedInstanceState != null) {
            // After recreation the arrays come from onSaveInstanceState; a missing key throws
            // here.
            mIndex = savedInstanceState.getIntArray("mIndex")!!
            mTime = savedInstanceState.getDoubleArray("mTime")!!
            mImpact = savedInstanceState.getDoubleArray("mImpact")!!
            mPeakg = savedInstanceState.getDoubleArray("mPeakg")!!
            mVelocityChange = savedInstanceState.getDoubleArray("mVelocityChange")!!
        }

        // Inflate the fragment's view
        val view = inflater.inflate(R.layout.fragment_plot, container, false)
        mAccelerationPlot = view.findViewById(R.id.acceleration_plot)
        mPeakgVcPlot = view.findViewById(R.id.peakg_vc_plot)

        // Setup acceleration plot
        mAccelerationPlot.viewport.isYAxisBoundsManual = true
        mAccelerationPlot.viewport.isXAxisBoundsManual = true
        mAccelerationPlot.viewport.isScalable = true
        mAccelerationPlot.gridLabelRenderer.padding = 60
        mAccelerationPlot.gridLabelRenderer.horizontalAxisTitle = "Time"
        mAccelerationPlot.gridLabelRenderer.gridStyle = GridLabelRenderer.GridStyle.NONE
        mAccelerationPlot.gridLabelRenderer.verticalAxisTitle = "Acceleration (g)"
        mAccelerationPlot.gridLabelRenderer.setHorizontalLabelsAngle(135)
        // X values are seconds, shown as local HH:mm:ss plus the fraction times 100000 truncated,
        // so 3723.25 gives the local time of that instant followed by ".25000"; Y values are
        // truncated to whole numbers.
        mAccelerationPlot.gridLabelRenderer.labelFormatter = object : DefaultLabelFormatter() {
            override fun formatLabel(value: Double, isValueX: Boolean): String {
                return if (isValueX) {
                    val millis = 1000 * value
                    val c = Calendar.getInstance()
                    c.timeInMillis = millis.toLong()
                    c.timeZone = TimeZone.getDefault()
                    val sdf = SimpleDateFormat("HH:mm:ss", Locale.US)
                    sdf.format(c.time) + "." + ((value - floor(value))*100000).toInt()
                } else {
                    "" + value.toInt()
                }
            }
        }
        // Every touch goes to the gesture detector, whose result tells whether the event was
        // consumed.
        mAccelerationPlot.setOnTouchListener { v, event ->
            mGestureDetector.onTouchEvent(event)
        }

        // Setup peakg - velocity change plot
        mPeakgVcPlot.gridLabelRenderer.horizontalAxisTitle = "Velocity Change (m/s)"
        mPeakgVcPlot.gridLabelRenderer.setHumanRounding(true)
        mPeakgVcPlot.gridLabelRenderer.verticalAxisTitle = "PeakG (g)"
        mPeakgVcPlot.gridLabelRenderer.padding = 50
        // Manual bounds here let setData's rounded limits take effect.
        mPeakgVcPlot.viewport.isYAxisBoundsManual = true
        mPeakgVcPlot.viewport.isXAxisBoundsManual = true
        mPeakgVcPlot.gridLabelRenderer.gridStyle = GridLabelRenderer.GridStyle.NONE

        // Runs last, once both graphs are set up and the arrays are filled.
        setData()

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.plot_menu, menu)
    }
}
