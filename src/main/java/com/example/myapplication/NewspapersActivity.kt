/*
 * Shows a grid of newspaper editions and news items under a row of category tabs, in one of two
 * modes chosen at creation by whether the reseller id equals "master". A bundled JSON list is read
 * from assets first, then replaced by a copy fetched with OkHttp. Both fill allNewspapers, from
 * which filterNewspapers builds displayedNewspapers, the list the grid adapter reads directly. In
 * isEagleXciptv mode, tabs whose label contains PDF filter that list, while the other tabs ask
 * RssNewsManager for items instead. Tapping a tab sets selectedCategory and filters again; tapping
 * a card opens an article dialog for RSS items or PdfViewerActivity for PDF editions.
 */
package com.example.myapplication

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class NewspapersActivity : BaseActivity() {

    private lateinit var btnBackNewspapers: ImageButton
    private lateinit var tvSubtitleNewspapers: TextView
    private lateinit var rvNewspaperTabs: RecyclerView
    private lateinit var rvNewspapers: RecyclerView
    private lateinit var tvNewspaperCountBadge: TextView
    private lateinit var tvEmptyNewspapers: TextView
    private lateinit var pbLoadingNewspapers: ProgressBar

    /**
     * Master copy of the newspaper list, replaced wholesale by each successful local or remote
     * load and never shown directly.
     */
    private val allNewspapers = mutableListOf<Newspaper>()
    /**
     * The same list instance is handed to NewspaperAdapter, so every clear/addAll here must be
     * followed by updateUiState to notify the adapter.
     */
    private val displayedNewspapers = mutableListOf<Newspaper>()
    /**
     * Must always equal one of the active tab labels, because filterNewspapers compares it by
     * exact string and by the substring PDF.
     */
    private var selectedCategory: String = "\uD83C\uDF1F Todos"

    private val defaultCategories = listOf(
        "\uD83C\uDF1F Todos",
        "\u26BD Desporto",
        "\uD83D\uDCF0 Generalistas",
        "\u2728 Revistas",
        "\uD83C\uDF0D Internacionais"
    )

    /**
     * These labels are matched literally by the when in filterNewspapers, and any label containing
     * PDF takes the local-list path instead of the RSS fetch, so renaming a label changes how its
     * tab behaves.
     */
    private val eagleCategories = listOf(
        "\u26A1 Ao Minuto",
        "\uD83D\uDCFA TV Not\u00edcias",
        "\u26BD Desporto em Direto",
        "\uD83D\uDCF0 Grandes Jornais",
        "\uD83D\uDCB6 Economia",
        "\uD83D\uDCC4 Jornais em PDF",
        "\u26BD Desporto (PDF)",
        "\uD83D\uDCF0 Generalistas (PDF)",
        "\u2728 Revistas (PDF)"
    )

    /**
     * One client for the activity, used only for the remote list request.
     */
    private val client = OkHttpClient()
    private val gson = Gson()
    private lateinit var newspaperAdapter: NewspaperAdapter
    private lateinit var categoryTabAdapter: CategoryTabAdapter
    private var isEagleXciptv = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_newspapers)

        // Decided once here and read by every later step: the subtitle, which tab labels are used,
        // and which filtering path runs.
        isEagleXciptv = RemotePanelManager.getResellerId(this).equals("master", ignoreCase = true)

        // Bind views
        btnBackNewspapers = findViewById(R.id.btnBackNewspapers)
        tvSubtitleNewspapers = findViewById(R.id.tvSubtitleNewspapers)
        rvNewspaperTabs = findViewById(R.id.rvNewspaperTabs)
        rvNewspapers = findViewById(R.id.rvNewspapers)
        tvNewspaperCountBadge = findViewById(R.id.tvNewspaperCountBadge)
        tvEmptyNewspapers = findViewById(R.id.tvEmptyNewspapers)
        pbLoadingNewspapers = findViewById(R.id.pbLoadingNewspapers)

        // selectedCategory starts at index 0 so it matches the tab that CategoryTabAdapter marks
        // as selected when selectedPos is 0.
        if (isEagleXciptv) {
            tvSubtitleNewspapers.text = "Edi\u00e7\u00f5es do Dia em PDF & Not\u00edcias em Tempo Real"
            selectedCategory = eagleCategories[0]
        } else {
            selectedCategory = defaultCategories[0]
        }

        setupClickListeners()
        setupRecyclerViews()

        // Load bundled list, then fetch the remote one
        loadLocalNewspapers()
        // Runs asynchronously, so the bundled list read just above stays on screen until a valid
        // response replaces it.
        fetchRemoteNewspapers()

        // Initial filter
        filterNewspapers()
    }

    private fun setupClickListeners() {
        btnBackNewspapers.setOnClickListener { finish() }

        // Focus styling
        btnBackNewspapers.foreground = null
        btnBackNewspapers.outlineProvider = null
        btnBackNewspapers.elevation = 0f
        btnBackNewspapers.stateListAnimator = null
        // defaultFocusHighlightEnabled only exists from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            btnBackNewspapers.defaultFocusHighlightEnabled = false
        }
        // Focus enlarges the button by 8% over 120 ms and shrinks it back on blur; the tabs and
        // the dialog close button reuse the same effect.
        btnBackNewspapers.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120).start()
            else v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()
        }
    }

    private fun setupRecyclerViews() {
        val activeCategories = if (isEagleXciptv) eagleCategories else defaultCategories
        categoryTabAdapter = CategoryTabAdapter(activeCategories) { category ->
            selectedCategory = category
            filterNewspapers()
        }
        rvNewspaperTabs.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvNewspaperTabs.adapter = categoryTabAdapter

        // Card clicks are routed by type: RSS items open the article dialog, items with a PDF link
        // open the viewer with the URL and a "nome (data)" title, and anything else only shows a
        // toast.
        newspaperAdapter = NewspaperAdapter(displayedNewspapers) { newspaper ->
            if (newspaper.isRss) {
                showNewsArticleDialog(newspaper)
            } else if (newspaper.pdfUrl.isNotBlank()) {
                val intent = Intent(this, PdfViewerActivity::class.java).apply {
                    putExtra(PdfViewerActivity.EXTRA_PDF_URL, newspaper.pdfUrl)
                    putExtra(PdfViewerActivity.EXTRA_NEWSPAPER_TITLE, "${newspaper.nome} (${newspaper.data})")
                }
                startActivity(intent)
            } else {
                Toast.makeText(this, "A edi\u00e7\u00e3o de ${newspaper.nome} est\u00e1 a ser carregada.", Toast.LENGTH_SHORT).show()
            }
        }
        // Five columns, so the cards fill rows of five.
        rvNewspapers.layoutManager = GridLayoutManager(this, 5)
        rvNewspapers.adapter = newspaperAdapter
    }

    /**
     * Reads the bundled list synchronously on the main thread; an unreadable or unparsable file is
     * only logged, and allNewspapers is left as it was.
     */
    private fun loadLocalNewspapers() {
        try {
            assets.open("jornais.json").bufferedReader().use { reader ->
                val feed = gson.fromJson(reader, NewspaperFeed::class.java)
                // An empty or null feed is ignored, so a blank file never wipes an existing list.
                if (feed != null && feed.jornais.isNotEmpty()) {
                    allNewspapers.clear()
                    allNewspapers.addAll(feed.jornais)
                    // In isEagleXciptv mode only PDF tabs read allNewspapers, so re-filtering an
                    // RSS tab would just start another feed fetch; in the other mode every tab
                    // depends on this list.
                    if (selectedCategory.contains("PDF") || !isEagleXciptv) {
                        filterNewspapers()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun fetchRemoteNewspapers() {
        // The current timestamp makes each request URL distinct, so HTTP caches keyed on the URL
        // cannot return an earlier copy.
        val remoteUrl = "https://newspapers.example/data/jornais.json?v=${System.currentTimeMillis()}"
        val request = Request.Builder().url(remoteUrl).build()
        client.newCall(request).enqueue(object : Callback {
            // Network errors are dropped, so the screen keeps showing the bundled list.
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including a non-2xx status or a parse
                // exception.
                response.use {
                    if (it.isSuccessful) {
                        val bodyString = it.body?.string() ?: ""
                        try {
                            val feed = gson.fromJson(bodyString, NewspaperFeed::class.java)
                            if (feed != null && feed.jornais.isNotEmpty()) {
                                // OkHttp runs this callback off the main thread, so the list swap
                                // and the view updates are posted to the UI thread.
                                runOnUiThread {
                                    allNewspapers.clear()
                                    allNewspapers.addAll(feed.jornais)
                                    if (selectedCategory.contains("PDF") || !isEagleXciptv) {
                                        filterNewspapers()
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    /**
     * Rebuilds displayedNewspapers for selectedCategory by one of three paths: local filtering for
     * PDF tabs in isEagleXciptv mode, an RSS fetch for that mode's other tabs, or fuzzy category
     * matching in the other mode.
     */
    private fun filterNewspapers() {
        if (isEagleXciptv) {
            if (selectedCategory.contains("PDF")) {
                pbLoadingNewspapers.visibility = View.GONE
                displayedNewspapers.clear()
                // Each PDF tab matches a keyword in the item's categoria, ignoring case; for
                // example, "Desporto Nacional" appears under the Desporto (PDF) tab.
                when (selectedCategory) {
                    "\u2728 Revistas (PDF)" -> displayedNewspapers.addAll(allNewspapers.filter { it.categoria.contains("Revistas", ignoreCase = true) })
                    "\uD83D\uDCF0 Generalistas (PDF)" -> displayedNewspapers.addAll(allNewspapers.filter { it.categoria.contains("Generalistas", ignoreCase = true) })
                    "\u26BD Desporto (PDF)" -> displayedNewspapers.addAll(allNewspapers.filter { it.categoria.contains("Desporto", ignoreCase = true) })
                    "\uD83D\uDCC4 Jornais em PDF" -> displayedNewspapers.addAll(allNewspapers)
                    else -> displayedNewspapers.addAll(allNewspapers)
                }
                updateUiState("Jornais")
            } else {
                // The spinner stays visible until the feed callback for this category arrives.
                pbLoadingNewspapers.visibility = View.VISIBLE
                // The captured label lets a late result from a tab the user has already left be
                // discarded instead of overwriting the current tab's items.
                val currentCat = selectedCategory
                RssNewsManager.fetchFeedsForCategory(currentCat) { newsList ->
                    // Ignore results for a category that is no longer selected
                    if (selectedCategory == currentCat) {
                        pbLoadingNewspapers.visibility = View.GONE
                        displayedNewspapers.clear()
                        displayedNewspapers.addAll(newsList)
                        updateUiState("Not\u00edcias")
                    }
                }
            }
        } else {
            displayedNewspapers.clear()
            if (selectedCategory == "\uD83C\uDF1F Todos") {
                displayedNewspapers.addAll(allNewspapers)
            } else {
                // Only ASCII letters and spaces are kept, then the text is trimmed and lowercased,
                // so a tab label with a leading symbol reduces to its word, such as
                // "generalistas".
                val cleanSelected = selectedCategory.replace(Regex("[^a-zA-Z ]"), "").trim().lowercase()
                allNewspapers.forEach { newspaper ->
                    val cleanCat = newspaper.categoria.replace(Regex("[^a-zA-Z ]"), "").trim().lowercase()
                    // Containment is checked both ways, so a categoria of "Desporto Nacional"
                    // matches the Desporto tab, and a short categoria matches any tab label that
                    // contains it. A categoria with no letters left matches no tab.
                    if (cleanCat.isNotEmpty() && (cleanCat.contains(cleanSelected) || cleanSelected.contains(cleanCat))) {
                        displayedNewspapers.add(newspaper)
                    }
                }
            }
            updateUiState("Jornais")
        }
    }

    /**
     * itemUnit only changes the badge wording, for example "12 Jornais" or "8 Notícias".
     */
    private fun updateUiState(itemUnit: String) {
        newspaperAdapter.notifyDataSetChanged()
        tvNewspaperCountBadge.text = "${displayedNewspapers.size} $itemUnit"
        tvEmptyNewspapers.visibility = if (displayedNewspapers.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showNewsArticleDialog(article: Newspaper) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_news_article)
        // The transparent window background lets the layout's own background and shape show
        // instead of the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        
        // The dialog takes 85% of the screen width, so 1920 px gives 1632 px; the height wraps its
        // content.
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        val ivDialogNewsImage = dialog.findViewById<ImageView>(R.id.ivDialogNewsImage)
        val ivDialogNewsPlaceholder = dialog.findViewById<ImageView>(R.id.ivDialogNewsPlaceholder)
        val tvDialogNewsSource = dialog.findViewById<TextView>(R.id.tvDialogNewsSource)
        val tvDialogNewsDate = dialog.findViewById<TextView>(R.id.tvDialogNewsDate)
        val tvDialogNewsTitle = dialog.findViewById<TextView>(R.id.tvDialogNewsTitle)
        val tvDialogNewsDesc = dialog.findViewById<TextView>(R.id.tvDialogNewsDesc)
        val btnDialogNewsClose = dialog.findViewById<Button>(R.id.btnDialogNewsClose)

        tvDialogNewsSource.text = article.sourceName.uppercase()
        tvDialogNewsDate.text = article.data
        tvDialogNewsTitle.text = article.nome
        // A blank description is replaced by a fixed prompt pointing to the original source.
        tvDialogNewsDesc.text = if (article.description.isNotBlank()) {
            article.description
        } else {
            "Para ver a not\u00edcia completa, consulta a fonte original."
        }

        // Without a cover URL, the placeholder image takes the cover's place.
        if (article.capaUrl.isNotBlank()) {
            ivDialogNewsImage.visibility = View.VISIBLE
            ivDialogNewsPlaceholder.visibility = View.GONE
            Glide.with(this).load(article.capaUrl).into(ivDialogNewsImage)
        } else {
            ivDialogNewsImage.visibility = View.GONE
            ivDialogNewsPlaceholder.visibility = View.VISIBLE
        }

        btnDialogNewsClose.setOnClickListener { dialog.dismiss() }
        btnDialogNewsClose.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120).start()
            else v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()
        }
        // Focus starts on the close button so a D-pad user can dismiss the dialog straight away.
        btnDialogNewsClose.requestFocus()
        dialog.show()
    }

    // --- Category Tab Adapter ---
    inner class CategoryTabAdapter(
        private val categories: List<String>,
        private val onSelect: (String) -> Unit
    ) : RecyclerView.Adapter<CategoryTabAdapter.ViewHolder>() {

        /**
         * Index of the highlighted tab; it starts at 0 to match the initial selectedCategory.
         */
        private var selectedPos = 0

        inner class ViewHolder(val tv: TextView) : RecyclerView.ViewHolder(tv) {
            init {
                tv.setOnClickListener {
                    // NO_POSITION is returned while the item is being removed or rebound, and such
                    // clicks are ignored.
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        val oldPos = selectedPos
                        selectedPos = pos
                        // Both the old and the new positions are rebound so exactly one tab shows
                        // isSelected; tapping the current tab again still calls onSelect and
                        // filters again.
                        notifyItemChanged(oldPos)
                        notifyItemChanged(selectedPos)
                        onSelect(categories[pos])
                    }
                }
                tv.setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120).start()
                    else v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // The inflated root must itself be a TextView, otherwise this cast throws.
            val tv = LayoutInflater.from(parent.context).inflate(R.layout.item_league_tab, parent, false) as TextView
            return ViewHolder(tv)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tv.text = categories[position]
            // The highlight comes from the view's selected state, so the tab layout needs a
            // selector to show it.
            holder.tv.isSelected = position == selectedPos
        }

        override fun getItemCount(): Int = categories.size
    }

    // --- Newspaper Card Adapter ---
    inner class NewspaperAdapter(
        private val list: List<Newspaper>,
        private val onClick: (Newspaper) -> Unit
    ) : RecyclerView.Adapter<NewspaperAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The click and focus listeners are attached once per holder, and
             * bindingAdapterPosition finds the current item at click time, so recycled holders
             * still open the right item.
             */
            val cardNewspaper: CardView = view.findViewById(R.id.cardNewspaper)
            val ivNewspaperCover: ImageView = view.findViewById(R.id.ivNewspaperCover)
            val tvCoverPlaceholderTitle: TextView = view.findViewById(R.id.tvCoverPlaceholderTitle)
            val tvNewspaperBadge: TextView = view.findViewById(R.id.tvNewspaperBadge)
            val tvNewspaperName: TextView = view.findViewById(R.id.tvNewspaperName)
            val tvNewspaperDate: TextView = view.findViewById(R.id.tvNewspaperDate)
            val tvNewspaperPages: TextView = view.findViewById(R.id.tvNewspaperPages)

            init {
                cardNewspaper.setOnClickListener {
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        onClick(list[pos])
                    }
                }
                cardNewspaper.setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        // A focused card grows by 5% over 130 ms and is raised to elevation 12 so
                        // it stands above its neighbours in the grid.
                        v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(130).start()
                        v.elevation = 12f
                    } else {
                        v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(130).start()
                        v.elevation = 0f
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_newspaper_card, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val newspaper = list[position]

            holder.tvNewspaperName.text = newspaper.nome
            // The placeholder title takes the first 20 characters in upper case, so "Jornal de
            // Notícias Desportivas" becomes "JORNAL DE NOTÍCIAS D".
            holder.tvCoverPlaceholderTitle.text = newspaper.nome.take(20).uppercase()
            holder.tvNewspaperDate.text = newspaper.data
            // RSS items are labelled EM DIRETO, and editions show a page count such as "24 pág."
            // when paginas is positive, or just PDF otherwise.
            holder.tvNewspaperPages.text = if (newspaper.isRss) {
                "EM DIRETO"
            } else {
                if (newspaper.paginas > 0) "${newspaper.paginas} p\u00e1g." else "PDF"
            }
            // The badge shows the feed's source name for RSS items and the country for editions,
            // in upper case.
            holder.tvNewspaperBadge.text = (if (newspaper.isRss) newspaper.sourceName else newspaper.pais).uppercase()

            // Setting visibility on both branches matters because holders are recycled; without
            // the GONE, a card with no cover could keep an earlier card's image.
            if (newspaper.capaUrl.isNotBlank()) {
                holder.ivNewspaperCover.visibility = View.VISIBLE
                Glide.with(this@NewspapersActivity)
                    .load(newspaper.capaUrl)
                    .into(holder.ivNewspaperCover)
            } else {
                holder.ivNewspaperCover.visibility = View.GONE
            }
        }

        override fun getItemCount(): Int = list.size
    }
}
