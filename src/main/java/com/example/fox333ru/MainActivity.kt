package com.example.fox333ru

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.UNSET
import androidx.media3.ui.PlayerView

import org.json.JSONObject
import org.videolan.libvlc.util.VLCVideoLayout

import kotlin.math.abs

/**
 * Основная активность приложения. Отвечает за настройку UI, взаимодействие с WebView,
 * инициализацию и управление различными типами видеоплееров (ExoPlayer и VLC),
 * обработку жестов и взаимодействие с JavaScript через WebAppInterface.
 */
class MainActivity : AppCompatActivity() {
    lateinit var webView: WebView
    private lateinit var playerView: PlayerView
    private lateinit var webAppInterface: WebAppInterface

    private lateinit var vlcContainer: VLCVideoLayout
    private lateinit var exoContainer: FrameLayout
    private var playerWrapper: DmPlayerWrapper? = null

    private lateinit var mainLayout: ConstraintLayout

    private lateinit var gestureDetector: GestureDetector
    var origUserAgent: String? = null
    var customUserAgent: String? = null
    private var lastPlayedUrl: String? = null
    private var lastPlayedPosition: Long = 0
    private var wasPlaying: Boolean = false
    private var lastSentPresses = 0
    var widthScreen = 0
    var heightScreen = 0
    // Полные умолчательные значения настроек плеера
    var androPlSettings : JSONObject = JSONObject().apply {
        put("playerType", JSONObject().apply { put("ndx", 0); put("val", "1") })
        put("vlcDeinterlace", JSONObject().apply { put("ndx", 1); put("val", "auto") })
        put("vlcAFFilter", JSONObject().apply { put("ndx", 2); put("val", "3") })
        put("vlcAVCodec", JSONObject().apply { put("ndx", 3); put("val", "0") })
        put("vlcVOut", JSONObject().apply { put("ndx", 4); put("val", "0") })
        put("buffLength", JSONObject().apply { put("ndx", 5); put("val", "0") })
    }
    var currentPlayerType = "EXO"
    var vlcDeinterlaceFiltr = "auto"
    var isFullscreen = true
    var videoWinPosSize : JSONObject = JSONObject().apply {
        put("x", 0); put("y", 0); put("width", 10); put("height", 10)
    }

    // Переменные для отслеживания жеста
    private var currentSwipeStartX = 0f
    private var currentSwipeStartY = 0f
    private var currentDirection: String? = null
    private var hasSentShortSwipe = false

    // Переменные для обработки нажатия кнопки "Назад"
    var isBackHandledByWeb = false
    internal var backPressCount = 0
    private val backPressWindow = 2000L // 2 секунды в миллисекундах
    private val backPressThreshold = 5 // 5 нажатий
    internal var backPressRunnable: Runnable? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    // Идентификатор устройства, добавляется в User-Agent
    var audioDAID: String = ""
        private set

    /**
     * Вызывается при создании активности. Выполняет инициализацию UI,
     * настройку WebView, инициализацию плеера, обработчиков событий и загрузку настроек.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                )

        mainLayout = findViewById(R.id.mainLayout)
        webView = findViewById(R.id.webView)
        exoContainer = findViewById(R.id.exo_container)
        vlcContainer = findViewById(R.id.vlc_container)
        playerView = findViewById(R.id.playerView)

        // Получаем AND_DAID и записываем в User-Agent Приложения
        audioDAID = Settings.Secure.getString(this.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID)
        recalcUserAgent()

        // Сверяем сохранённые настройки плеера с текущим форматом
        // и в случае необходимости - "обновляем" хранимые данные
        updateSavedAndroPlSettings()

        // *** Инициализируем с плеером EXO
        val exoPlayer = DmExoPlayerEx(this, playerView, webView)
        playerWrapper = exoPlayer
        webAppInterface = WebAppInterface(this, exoPlayer, webView)

        // Получение разрешения экрана через WindowManager
        val defaultDisplayWh = getScreenResolution(this);
        val _h = defaultDisplayWh.first; val _w = defaultDisplayWh.second

        widthScreen = _w
        heightScreen = _h

        val displayAspectRatio = _w.toFloat()/_h.toFloat()
        val layoutParams = webView.layoutParams
        if (displayAspectRatio > 1.7777778f) { // Экран шире 16:9
            layoutParams.height = _h
            layoutParams.width = (_h * 1.7777778f).toInt()
        } else { // Экран уже или равен 16:9
            layoutParams.width = _w
            layoutParams.height = (_w.toFloat() / 1.7777778f).toInt()
        }

        webView.settings.setSupportZoom(false)
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
        webView.settings.javaScriptEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        // Прозрачный фон WebView
        webView.setBackgroundColor(Color.TRANSPARENT)

        webView.addJavascriptInterface(webAppInterface, "Android")

        webView.webViewClient = WebViewClient()
        var startUrl = "http://stb.tvportal.example/index.php?resolution=1280"
        webView.loadUrl(startUrl)

        // *** Обрабатываем и возможно задаем тип плеера
        aplyAndroPlSettings(null)

        // ! Код смены цвета статус-бара
        window.statusBarColor = Color.TRANSPARENT

        // *** Функционал с жестами ***
        gestureDetector = GestureDetector(this, GestureListener())
        webView.setOnTouchListener { v, event ->

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Точка старта жеста
                    currentSwipeStartX = event.x
                    currentSwipeStartY = event.y
                    // Сброс состояния итоговой обработки жеста
                    lastSentPresses = 0
                    currentDirection = null // Сбрасываем направление при новом касании
                    hasSentShortSwipe = false // Сброс флага при начале нового жеста
                }
                MotionEvent.ACTION_UP -> {
                    // Находим итоговое направление (через currentDirection)
                    val finalDirection = currentDirection

                    // Логика для короткого свипа, по которому ещё не отправлялось нажатий
                    if (lastSentPresses == 0 && finalDirection != null) {
                        val finalDeltaX = event.x - currentSwipeStartX
                        val finalDeltaY = event.y - currentSwipeStartY
                        val segmentWidth = widthScreen / 8.0f
                        val segmentHeight = heightScreen / 8.0f
                        val SWIPE_THRESHOLD = if (finalDirection == "right" || finalDirection == "left") {
                            segmentWidth
                        } else {
                            segmentHeight
                        }
                        val absFinalDelta = if (finalDirection == "right" || finalDirection == "left") {
                            abs(finalDeltaX)
                        } else {
                            abs(finalDeltaY)
                        }

                        // Если свайп короче порога, отправляем одно нажатие
                        if (absFinalDelta < SWIPE_THRESHOLD) {
                            val keyCode = when (finalDirection) {
                                "right" -> 39
                                "left" -> 37
                                "down" -> 40
                                else -> 38 // "up"
                            }
                            val key = when (finalDirection) {
                                "right" -> "ArrowRight"
                                "left" -> "ArrowLeft"
                                "down" -> "ArrowDown"
                                else -> "ArrowUp"
                            }
                            sendKeyPresses(1, keyCode, key)
                        }
                    }
                    // Сброс происходит при ACTION_DOWN
                }
            }
            // Отправляем событие детектору жестов тоже
            gestureDetector.onTouchEvent(event)

            // Возвращаем false, чтобы доставить событие WebView
            false
        }

        setupBackPressHandler()

        // Убедимся, что WebView на переднем плане (после всех манипуляций с плеером)
        webView.bringToFront()
    }

    /**
     * Вызывается, когда активность уничтожается. Закрывает плеер и очищает ресурсы.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Закрываем плеер и очищаем wrapper
        playerWrapper?.release()
        playerWrapper = null
        mainHandler.removeCallbacksAndMessages(null) // Очищаем Handler
    }

    /**
     * Вызывается, когда активность теряет фокус. Уведомляет JavaScript через WebView.
     */
    override fun onPause() {
        super.onPause()

        // Уведомляем JS о потере фокуса
        try {
            mainHandler.post {
                webView.evaluateJavascript("javascript:myStb.appLostFocus();", null)
            }
        } catch (e: Exception) {
            Log.e("Player", "Ошибка в onPause: ${e.message}", e)
        }
    }

    /**
     * Вызывается, когда активность получает фокус. Уведомляет JavaScript через WebView.
     */
    override fun onResume() {
        super.onResume()
        mainHandler.post {
            try {
                webView.evaluateJavascript("javascript:myStb.appRegainedFocus();", null)
            } catch (e: Exception) {
                Log.e("kuku Player", "Ошибка в onResume: ${e.message}", e)
            }
        }
    }

    /**
     * Полностью освобождает ресурсы текущего плеера.
     */
    private fun deinitPlayer() {
        // Освобождаем ресурсы через wrapper
        playerWrapper?.release()
    }

    /**
     * Пересчитывает и устанавливает значение User-Agent
     * */
    private fun recalcUserAgent() {
        // Инициализируем оригинальный User-Agent, если это еще не сделано
        if (origUserAgent == null) {
            origUserAgent = webView.settings.userAgentString?.takeIf { it.isNotEmpty() }
                ?: ("Mozilla/5.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
        }
        val versionName = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "0.0.1"
        } catch (_: Exception) { "0.0.1" }
        // Вычисляем новый User-Agent с версией приложения, типом плеера и AudioDAID
        val appInfo = "DMAndroPlayer/${currentPlayerType}/${versionName}/${audioDAID}"
        customUserAgent = origUserAgent?.let { originalUa ->
            // Пытаемся вставить перед закрывающей скобкой первого блока
            if (originalUa.contains(")")) {
                val closingParenthesisIndex = originalUa.indexOf(")")
                val part1 = originalUa.substring(0, closingParenthesisIndex)
                val part2 = originalUa.substring(closingParenthesisIndex) // Включая ")"
                "$part1; $appInfo$part2"
            } else {
                // Если скобок нет, добавляем в начало
                "$appInfo; $originalUa"
            }
        } ?: run {
            // Если получить оригинальный UA не удалось, используем базовый с appInfo
            "Mozilla/5.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL}; $appInfo)"
        }
        webView.settings.userAgentString = customUserAgent
        return
    }

    /**
     * Отправляет набор из N нажатий клавиши с указанным keyCode через JavaScript в WebView.
     * Используется для симуляции жестов как нажатий на стрелки.
     */
    private fun sendKeyPresses(numPresses: Int, keyCode : Int, key : String) {
        for (i in 0 until numPresses) {
            webView.evaluateJavascript("""
                (function() {
                    const event = new KeyboardEvent('keydown', { keyCode: $keyCode, code: '${key}', bubbles: true });
                    document.dispatchEvent(event);
                })();
                """.trimIndent(), null);
        }
    }

    /**
     * Включает или отключает обработку нажатия кнопки "Назад" в WebView.
     * Если обработка включена, нажатие на "Назад" передается в JavaScript.
     * При многократном нажатии происходит закрытие приложения.
     */
    fun enableWebBackHandling(enabled: Boolean) {
        isBackHandledByWeb = enabled
    }

    /**
     * Настраивает кастомный обработчик нажатия кнопки "Назад".
     * Позволяет отменить стандартное поведение и включить логику подсчета нажатий
     * и передачи события в JavaScript, если isBackHandledByWeb == true.
     */
    private fun setupBackPressHandler() {
        val callback = object : OnBackPressedCallback(true) { // true - перехватывать нажатие по умолчанию (отключает стандартное поведение "назад")
            override fun handleOnBackPressed() {
                if (isBackHandledByWeb) {
                    backPressCount++
                    if (backPressCount == 1) {
                        // Первое нажатие, запускаем таймер сброса счетчика
                        backPressRunnable = Runnable { backPressCount = 0 }.also {
                            mainHandler.postDelayed(it, backPressWindow)
                        }
                    }

                    if (backPressCount >= backPressThreshold) {
                        // Достигнут порог - выходим из приложения
                        mainHandler.removeCallbacks(backPressRunnable!!) // Убираем pending задачу сброса счетчика
                        backPressRunnable = null
                        backPressCount = 0 // Сброс для будущего запуска
                        finishAffinity()
                        System.exit(0) // Закрываем все Activity и процесс
                    } else {
                        // Порог не достигнут - передаем нажатие в JS
                        webView.evaluateJavascript("javascript:handleAndroidBack();", null)
                    }
                } else {
                    // Если обработка WebView отключена, просто закрываем приложение
                    finishAffinity()
                    System.exit(0) // Закрываем все Activity и процесс
                }
            }
        }
        // Добавляем наш callback к жизненному циклу этой Activity
        onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * Переключает активный тип видеоплеера (EXO или VLC).
     * Обеспечивает освобождение текущего плеера, инициализацию нового,
     * восстановление позиции и состояния воспроизведения,
     * а также обновление UI и связанных компонентов.
     * @param playerType Новый тип плеера ("EXO", "VLC").
     * @param force Принудительное переключение; для VLC также включает оконный режим.
     */
    fun switchPlayer(playerType: String, force : Boolean = false) {
        mainHandler.post {
            try {
                // Не переключаем, если тип тот же (EXO) и переключение не принудительное
                if (!force && playerType == currentPlayerType && playerType == "EXO") {
                    return@post
                }

                // Запоминаем URL, позицию и состояние уходящего плеера, затем освобождаем его
                playerWrapper?.let { lastPlayedUrl = it.getLastUrl(); lastPlayedPosition = it.getCurrentPosition(); wasPlaying = it.isPlaying() }
                playerWrapper?.release()
                playerWrapper = null // Сбрасываем ссылку

                // Устанавливаем новый тип плеера
                currentPlayerType = playerType
                recalcUserAgent() // Цепляем в User-Agent новый тип плеера
                val isExoPlayer = playerType == "EXO"

                // Готовим соответствующие контейнеры плеера
                if (isExoPlayer) {
                    vlcContainer.visibility = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) View.INVISIBLE else View.GONE
                    exoContainer.visibility = View.VISIBLE
                    playerView.visibility = View.VISIBLE // Убедимся, что сам PlayerView тоже виден
                } else { // VLC
                    vlcContainer.visibility = View.VISIBLE
                    exoContainer.visibility = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) View.INVISIBLE else View.GONE
                    playerView.visibility = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) View.INVISIBLE else View.GONE // Скрываем неактивный PlayerView
                    playerView.player = null // Отсоединяем ExoPlayer от PlayerView
                    // Устанавливаем оконный режим для VLC
                    if (force) applyWindowMode()
                }
                // Создаем и инициализируем новый плеер
                initializePlayer(playerType)

                webAppInterface.updatePlayerWrapper(playerWrapper!!)

                if (lastPlayedUrl != null) {
                    playerWrapper?.playVideo(lastPlayedUrl!!) // Используем Wrapper
                    if (lastPlayedPosition > 0) {
                        playerWrapper?.setPosTime(lastPlayedPosition) // Используем Wrapper
                    }
                    if (wasPlaying) {
                        playerWrapper?.continuePlay() // Используем Wrapper
                    }
                }

                // Применяем текущий режим (полноэкранный/оконный)
                if (playerType == "EXO") if (isFullscreen) applyFullScreenMode() else applyWindowMode()
                webView.bringToFront()

            } catch (e: Exception) {
                Log.e("PlayerSwitch", "Ошибка переключения плеера: ${e.message}", e)
            }
        }
    }

    /**
     * Обновляет настройки плеера согласно текущим значениям и
     * сохраняет в локальное хранилище
     * */
    private fun updateSavedAndroPlSettings() {
        val updApSP = getSharedPreferences("app_preferences", MODE_PRIVATE)
        var asJson = updApSP.getString("androPlSettings", null)
        val androPlSettings = this.androPlSettings;
        if (asJson == null) {
            updApSP.edit().putString("androPlSettings", androPlSettings.toString()).apply()
            return
        }
        try {
            var svStg = JSONObject(asJson)
            // Удалить из svStg не существующие в androPlSettings
            var fMod = false;
            svStg.keys().asSequence().toList().filter { it -> !androPlSettings.has(it) }
                .forEach {
                svStg.remove(it); fMod = true;
            }
            // Добавить в svStg отсутствующие
            androPlSettings.keys().asSequence().toList().filter { it -> !svStg.has(it) }
                .forEach { newKey ->
                    svStg.put(newKey, androPlSettings.get(newKey)); fMod = true
                }
            if (fMod) {
                updApSP.edit().putString("androPlSettings", svStg.toString()).apply()
            }
        } catch (e : Exception) {
            Log.e("MainActivity", "Ошибка обновления сохранённых настроек: ${e.message}", e)
            return
        }
    }

    /**
     * Парсит переданные настройки плеера в формате JSON,
     * применяет их и обновляет состояние и UI плеера.
     * */
    fun aplyAndroPlSettings(valStr : String?) {
        try {
            // если строка не передана - берём сохранённые настройки,
            // если передано непустое значение - сохраняем его
            var sNewStr :String? = valStr
            if (sNewStr == null) sNewStr = webAppInterface.getAndroPlSettings()
            else if (sNewStr != "") webAppInterface.setPreference("androPlSettings",sNewStr);
            // при непустой строке обновляем настройки по ней, иначе используем текущие
            val _androPlSettings = if (!sNewStr.isNullOrEmpty()) JSONObject(sNewStr).also { androPlSettings = it }
                else androPlSettings

            var previousPlayerType = currentPlayerType;
            val sPT = _androPlSettings.getJSONObject("playerType").getString("val");
            // активным типом плеера делаем интерпретацию из настроек
            currentPlayerType = when (sPT) {
                "0","2" -> "EXO"
                else -> "VLC"
            }

            // Активный тип чистки видео
            vlcDeinterlaceFiltr = _androPlSettings.getJSONObject("vlcDeinterlace").getString("val")

            // Если изменился тип плеера, переключаемся
            if (previousPlayerType != currentPlayerType) switchPlayer(currentPlayerType, true)
        } catch (e : Exception) {
            Log.e("aplySettFn", "Ошибка парсинга JSON: ${e.message}")
        }
    }

    /**
     * Переключает видеоплеер в полноэкранный режим.
     * Настраивает параметры layout контейнера плеера для заполнения экрана.
     * */
    fun applyFullScreenMode() {
        var _vLay = if (currentPlayerType == "EXO") exoContainer else vlcContainer
        val vLyP = _vLay.layoutParams as ConstraintLayout.LayoutParams
        vLyP.run {
            leftMargin = 0; topMargin = 0;
            width = MATCH_PARENT; height = MATCH_PARENT;
            matchConstraintPercentWidth = 1.0f; matchConstraintPercentHeight = 1.0f
            // Все привязки - к родителю
            leftToLeft = PARENT_ID; topToTop = PARENT_ID; rightToRight = PARENT_ID; bottomToBottom = PARENT_ID
        }
        _vLay.layoutParams = vLyP
        _vLay.requestLayout()
        isFullscreen = true
    }

    /**
     * Переключает видеоплеер в оконный режим.
     * Настраивает параметры layout контейнера плеера для размещения его в заданной области.
     * */
    fun applyWindowMode() {
        var _vLay = if (currentPlayerType == "EXO") exoContainer else vlcContainer
        val vLyP = _vLay.layoutParams as ConstraintLayout.LayoutParams
            vLyP.run {
            leftToLeft = PARENT_ID; topToTop = PARENT_ID; rightToRight = UNSET; bottomToBottom = UNSET
            width = videoWinPosSize.getInt("width"); height = videoWinPosSize.getInt("height")
            leftMargin = videoWinPosSize.getInt("x"); topMargin = videoWinPosSize.getInt("y")
        }
        _vLay.layoutParams = vLyP
        _vLay.requestLayout()
        isFullscreen  = false
    }

    /**
     * Задает положение и размер окна видео в координатах веб-интерфейса (1280x720)
     * с пересчетом в координаты экрана с учетом вписывания 16:9.
     * */
    fun setVideoWinPosAcWeb(webX: Int, webY: Int, webWidth: Int, webHeight: Int) {
        val widthScreen = this.widthScreen
        val heightScreen = this.heightScreen
        require(webX in 0..1280 && webY in 0..720) { "Coordinates must be within 0..1280, 0..720" }
        require(webWidth in 1..1280 && webHeight in 1..720) { "Invalid dimensions" }

        val screenW = widthScreen.toFloat()
        val screenH = heightScreen.toFloat()
        val screenAR = screenW / screenH
        var offsetX = 0f
        val offsetY: Float
        val scale: Float
        if (screenAR > 1.7777778f) { // Экран шире 16:9 - поля слева и справа
            scale = screenH / 720f
            offsetY = 0f
            offsetX = (screenW - 1.7777778f * screenH) / 2f
        } else if (screenAR < 1.7777778f) { // Экран уже 16:9 - поля сверху и снизу
            offsetY = (screenH - screenW / 1.7777778f) / 2f
            scale = screenW / 1280f
        } else {
            scale = screenW / 1280f
            offsetY = 0f
        }
        videoWinPosSize.put("x", (webX * scale + offsetX).toInt())
        videoWinPosSize.put("y", (webY * scale + offsetY).toInt())
        videoWinPosSize.put("width", (webWidth * scale).toInt())
        videoWinPosSize.put("height", (webHeight * scale).toInt())
        applyWindowMode()
    }

    /**
     * Задает положение и размер окна видео в координатах экрана.
     * Если включен оконный режим - сразу применяет их.
     * */
    fun setVideoWinPosSize(x: Int, y: Int, width: Int, height: Int) {
        videoWinPosSize.put("x", x)
        videoWinPosSize.put("y", y)
        videoWinPosSize.put("width", width)
        videoWinPosSize.put("height", height)
        if (!isFullscreen) applyWindowMode()
    }


    /**
     * Переключает видеоплеер в полноэкранный(true) или оконный(false) режим.
     * Настраивает контейнеры видеоплеера в соответствии с состоянием параметра
     * Работа с элементами плеера разделена и зависит от типа плеера
     * При ExoPlayer скрывается контейнер VLC, при VLC - контейнер и PlayerView ExoPlayer
     * */
    fun switchFullscreen(vFs : Boolean) {
        if (vFs) applyFullScreenMode() else applyWindowMode();
        if (currentPlayerType == "EXO") {
            vlcContainer.visibility = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) View.INVISIBLE else View.GONE
        } else {
            exoContainer.visibility = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) View.INVISIBLE else View.GONE
            playerView.visibility = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) View.INVISIBLE else View.GONE // Скрываем неактивный PlayerView
            playerView.player = null // Отсоединяем ExoPlayer от PlayerView
        }
    }

    fun getScreenResolution(context: Context): Pair<Int, Int> {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        return try {
            @Suppress("DEPRECATION") // getRealMetrics deprecated in API 31
            windowManager.defaultDisplay.getRealMetrics(displayMetrics)
            // Явно присваиваем результаты вызова методов переменным
            val w = displayMetrics.widthPixels
            val h = displayMetrics.heightPixels
            // Сортируем результат по возрастанию: первой идет меньшая сторона
            if (w <= h) Pair(w, h) else Pair(h, w) // Меняем местами, если w > h
        } catch (e: Exception) {
            e.printStackTrace()
            val metrics = context.resources.displayMetrics
            val w = metrics.widthPixels
            val h = metrics.heightPixels
            // Сортируем результат по возрастанию: первой идет меньшая сторона
            if (w <= h) Pair(w, h) else Pair(h, w) // Меняем местами, если w > h
        }
    }

    /**
     * Полностью инициализирует новый экземпляр плеера (ExoPlayer или VLC)
     * в зависимости от указанного типа.
     * Настраивает соответствующие View контейнеры, связывает плеер с WebAppInterface.
     * @param playerType Тип плеера для инициализации ("EXO", "VLC").
     */
    private fun initializePlayer(playerType: String) {
        // Освобождаем текущий playerWrapper, если он есть
        playerWrapper?.stop()
        playerWrapper?.release()

        currentPlayerType = playerType
        recalcUserAgent()
        val isExoPlayer = playerType == "EXO"
        if (isExoPlayer) {
            exoContainer.visibility = View.VISIBLE
            playerView.visibility = View.VISIBLE
            vlcContainer.visibility = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) View.INVISIBLE else View.GONE
            val exoPlayer = DmExoPlayerEx(this, playerView, webView)
            playerWrapper = exoPlayer
            if (isFullscreen) applyFullScreenMode() else applyWindowMode()
        } else {
            exoContainer.visibility = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) View.INVISIBLE else View.GONE
            playerView.visibility = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) View.INVISIBLE else View.GONE
            playerView.player = null // Отсоединяем старый плеер, если был
            vlcContainer.visibility = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) View.INVISIBLE else View.GONE
            val vlcPlayer = DmVlcPlayerEx(this, vlcContainer, webView)
            playerWrapper = vlcPlayer
            vlcPlayer.hideSurface()
        }

        // ! Восстановление видимости webView
        webView.setBackgroundColor(Color.TRANSPARENT)

        // Обновляем ссылку в WebAppInterface
        webAppInterface.updatePlayerWrapper(playerWrapper!!) // playerWrapper не должен быть null здесь

        // Убедимся, что WebView (и его фон) поверх видеоконтейнера
         webView.bringToFront()
    }

    // Реализация SimpleOnGestureListener
    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            if (e1 == null) return false

            // Жест вниз, начатый у верхнего края экрана, не обрабатываем
            if ((e1.y < 100f) && (e2.y > e1.y)) {
                return false
            }

            val deltaX = e2.x - currentSwipeStartX
            val deltaY = e2.y - currentSwipeStartY

            if (currentDirection == null) {
                if (abs(deltaX) > 100 || abs(deltaY) > 100) {
                    if (abs(deltaX) > abs(deltaY)) {
                        currentDirection = if (deltaX > 0) "right" else "left"
                    } else {
                        currentDirection = if (deltaY > 0) "down" else "up"
                    }
                }
            }

            var keyCode = 38; var key = "ArrowUp"
            if (currentDirection != null) {
                val SWIPE_THRESHOLD =  widthScreen/8f;
                val VERT_SWIPE_THRESHOLD =  heightScreen/8f;
                if (currentDirection == "right" || currentDirection == "left") { // Горизонтальный жест
                    keyCode = if (currentDirection == "right") 39 else 37
                    key = if (currentDirection == "right") "ArrowRight" else "ArrowLeft"
                    val originalDistance = deltaX
                    val absOriginalDistance = abs(originalDistance)
                    // Расчет числа отправляемых нажатий
                    var presses = 0
                    val threshold2x = 3.0f * SWIPE_THRESHOLD
                    val threshold3x = 5.0f * SWIPE_THRESHOLD
                    val threshold4x = 7.0f * SWIPE_THRESHOLD

                    if (absOriginalDistance >= threshold4x) presses = 4
                    else if (absOriginalDistance >= threshold3x) presses = 3
                    else if (absOriginalDistance >= threshold2x) presses = 2
                    else if (absOriginalDistance >= SWIPE_THRESHOLD) presses = 1

                    // Отправка доп. нажатий, если нужно
                    if (presses > lastSentPresses) {
                        val pressesToSend = presses - lastSentPresses
                        sendKeyPresses(pressesToSend, keyCode, key)
                        lastSentPresses = presses
                        hasSentShortSwipe = true // <--- Устанавливаем флаг при любой отправке
                    }
                } else { // Это вертикальный тип движения
                    // Определяем клавишу и флаг вертикального движения
                    keyCode = if (currentDirection == "down") 40 else 38
                    key = if (currentDirection == "down") "ArrowDown" else "ArrowUp"
                    val originalDistance = deltaY
                    val absOriginalDistance = abs(originalDistance)
                    // Расчет числа отправляемых нажатий
                    var presses = 0
                    val threshold2x = 3.0f * VERT_SWIPE_THRESHOLD
                    val threshold3x = 5.0f * VERT_SWIPE_THRESHOLD
                    val threshold4x = 7.0f * VERT_SWIPE_THRESHOLD

                    if (absOriginalDistance >= threshold4x) presses = 4
                    else if (absOriginalDistance >= threshold3x) presses = 3
                    else if (absOriginalDistance >= threshold2x) presses = 2
                    else if (absOriginalDistance >= VERT_SWIPE_THRESHOLD) presses = 1

                    // Отправка доп. нажатий, если нужно
                    if (presses > lastSentPresses) {
                        val pressesToSend = presses - lastSentPresses
                        sendKeyPresses(pressesToSend, keyCode, key)
                        lastSentPresses = presses
                        hasSentShortSwipe = true // <--- Устанавливаем флаг при любой отправке
                    }
                }
            }
            return true // Событие прокрутки обработано
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Отправка кода нажатия Enter (keyCode 13)
            webView.evaluateJavascript("""
                    (function() {
                        const event = new KeyboardEvent('keydown', { keyCode: 13, code: 'Enter', bubbles: true });
                        document.dispatchEvent(event);
                    })();
                    """.trimIndent(), null);
            return true
        }
    }
}
