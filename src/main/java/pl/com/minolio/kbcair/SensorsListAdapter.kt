/*
 * Shows a list of air-quality sensors as cards, one per SensorViewModel in sensors. The
 * RecyclerView inflates a sensor_card layout per row, and SensorViewHolder looks up its child
 * views once. onBindViewHolder then fills those views from the model at that position: PM2.5 and
 * PM10 bars with tint and text, an AQI colour strip, an underlined provider link that opens the
 * provider's website, the distance and a provider logo. Two private extension properties turn
 * particle levels and AQI numbers into colour resource ids for the binding.
 */
package pl.com.minolio.kbcair

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import pl.com.minolio.kbcair.data.ParticleLevel
import pl.com.minolio.kbcair.viewmodel.SensorViewModel
import java.util.LinkedList
import java.util.logging.Logger
import kotlin.math.min
import kotlin.math.roundToInt

class SensorsListAdapter: RecyclerView.Adapter<SensorsListAdapter.SensorViewHolder>() {

    /**
     * Assigning a new list redraws every row through the setter; changing the current list in
     * place does not notify the RecyclerView.
     */
    var sensors: List<SensorViewModel> = LinkedList<SensorViewModel>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Inflating with a null parent means layout params on the card's root are not applied; the
     * annotation only silences the lint warning about this.
     */
    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SensorViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.sensor_card, null)
        return SensorViewHolder(view)
    }

    override fun onBindViewHolder(holder: SensorViewHolder, position: Int) {
        // These format resources get Int arguments below, because every value passed to them goes
        // through roundToInt first.
        val microSymbol = holder.nameTextView.context.resources.getString(R.string.micro_unit)
        val percentSymbol = holder.nameTextView.context.resources.getString(R.string.percent)
        val distanceSymbol = holder.nameTextView.context.resources.getString(R.string.distance)

        val sensorModel = sensors[position]

        holder.nameTextView.text = sensorModel.name

        holder.pm25bar.max = 100
        // The percentage is taken against 25 µg/m³, e.g. pm25 = 37.5 gives 150; the bar is clamped
        // to 100 but the text still shows 150.
        val pm25percentage = ((sensorModel.pm25 / 25.0) * 100).roundToInt()
        holder.pm25bar.progress = min(pm25percentage, 100)
        val pm25Color = ContextCompat.getColor(holder.pm25bar.context, sensorModel.pm25Level.colorId)
        holder.pm25bar.progressTintList = ColorStateList.valueOf(pm25Color)
        holder.pm25percentageTextView.text = String.format(percentSymbol, pm25percentage)
        holder.pm25valueTextView.text = String.format(microSymbol, sensorModel.pm25.roundToInt())

        holder.pm10bar.max = 100
        // PM10 uses 50 µg/m³ as its 100% mark, so pm10 = 20 gives 40.
        val pm10percentage = ((sensorModel.pm10 / 50.0) * 100).roundToInt()
        holder.pm10bar.progress = min(pm10percentage, 100)
        val pm10Color = ContextCompat.getColor(holder.pm10bar.context, sensorModel.pm10Level.colorId)
        holder.pm10bar.progressTintList = ColorStateList.valueOf(pm10Color)
        holder.pm10percentageTextView.text = String.format(percentSymbol, pm10percentage)
        holder.pm10valueTextView.text = String.format(microSymbol, sensorModel.pm10.roundToInt())

        // The AQI integer is turned into a colour resource through the private Int.colorId
        // extension below.
        holder.aqiBar.setBackgroundColor(ContextCompat.getColor(holder.aqiBar.context, sensorModel.aqi.colorId))

        val providerSpannable = SpannableString(sensorModel.providerName)
        // The underline covers the whole provider name so it reads as a link.
        providerSpannable.setSpan(UnderlineSpan(), 0, providerSpannable.length, 0)
        holder.providerTextView.text = providerSpannable
        holder.providerTextView.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(sensorModel.providerWebsite))
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Chrome is tried first; this throws ActivityNotFoundException when that package
            // cannot handle the intent.
            browserIntent.setPackage("com.android.chrome")
            try {
                holder.providerTextView.context.startActivity(browserIntent)
            }
            catch (e: ActivityNotFoundException) {
                // Clearing the package lets the system pick any browser for the retry.
                browserIntent.setPackage(null)
                holder.providerTextView.context.startActivity(browserIntent)
            }
        }

        // Division by 1000 converts the distance in metres to the kilometres that the format
        // string expects.
        holder.distanceTextView.text = String.format(distanceSymbol, sensorModel.distance / 1000)

        val context = holder.providerLogo.context
        // The drawable name is the provider name lower-cased with spaces removed, e.g. "Air Net"
        // looks up drawable "airnet"; getIdentifier returns 0 when no such drawable exists.
        val providerIcon = context.resources.getIdentifier(sensorModel.providerName.toLowerCase().replace(" ", "", true),
                "drawable", context.packageName)
        // A missing drawable makes getDrawable throw, so the row keeps whatever logo the recycled
        // holder showed before and only a warning is logged.
        try {
            val drawable = ContextCompat.getDrawable(context, providerIcon)
            holder.providerLogo.setImageDrawable(drawable)
        } catch (e: Exception) {
            Logger.getLogger(SensorsListAdapter::class.java.name).warning("Missing resource!")
        }
    }

    override fun getItemCount() = sensors.size

    /**
     * Maps each particle level to its bar tint; Unknown reuses the secondary text colour.
     */
    private val ParticleLevel.colorId: Int
        get() =
            when (this) {
                ParticleLevel.Low ->       R.color.pm_level_low
                ParticleLevel.Medium ->    R.color.pm_level_medium
                ParticleLevel.High ->      R.color.pm_level_high
                ParticleLevel.VeryHigh ->  R.color.pm_level_very_high
                ParticleLevel.Dangerous -> R.color.pm_level_dangerous
                ParticleLevel.Unknown ->   R.color.colorSecondaryText
            }

    /**
     * Only the AQI values 1 to 5 have colours; any other number yields 0, which is not a valid
     * resource id.
     */
    private val Int.colorId: Int
        get() =
            when (this) {
                5 -> R.color.aqi_level_veryHigh
                4 -> R.color.aqi_level_high
                3 -> R.color.aqi_level_medium
                2 -> R.color.aqi_level_low
                1 -> R.color.aqi_level_veryLow
                else -> 0
            }

    /**
     * The child views are looked up once per inflated card and then reused each time the holder is
     * bound to another position.
     */
    class SensorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameTextView: TextView = itemView.findViewById(R.id.sensor_name_text_view)
        var aqiBar: View = itemView.findViewById(R.id.caqi_bar)
        var pm25bar: ProgressBar = itemView.findViewById(R.id.pm25_bar)
        var pm25percentageTextView: TextView = itemView.findViewById(R.id.pm25_percentage)
        var pm25valueTextView: TextView = itemView.findViewById(R.id.pm25_value)
        var pm10bar: ProgressBar = itemView.findViewById(R.id.pm10_bar)
        var pm10percentageTextView: TextView = itemView.findViewById(R.id.pm10_percentage)
        var pm10valueTextView: TextView = itemView.findViewById(R.id.pm10_value)
        var providerTextView: TextView = itemView.findViewById(R.id.provider_label)
        var distanceTextView: TextView = itemView.findViewById(R.id.distance_label)
        var providerLogo: ImageView = itemView.findViewById(R.id.providerLogo)
    }
}
