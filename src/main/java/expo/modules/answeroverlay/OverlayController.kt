/*
 * Shows, moves, collapses and removes a floating answer window drawn over other apps. All state
 * lives in this singleton: a FrameLayout root holds a panel (header, status, question, scrolling
 * answer) and a round bubble, and exactly one of the two is visible at a time. show builds the
 * views and adds them to the WindowManager, update caches text and applies it, and hide removes
 * the window and drops every view reference. The cached text outlives hide, so the next show
 * replays it. Dragging rewrites the shared layout params, keeping the window inside the screen.
 */
package expo.modules.answeroverlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * 手机端答案浮窗。
 *
 * - 可拖动；「—」折叠成圆形「答」气泡（气泡也可拖动/点开），「✕」关闭。
 * - `**` → **粗体**；答案自动滚动到底（显示最新）。
 */
@SuppressLint("ClickableViewAccessibility")
object OverlayController {

  /**
   * A non-null root is the only sign that the window is shown; isShowing, update and hide all test
   * it.
   */
  private var root: FrameLayout? = null
  private var panel: LinearLayout? = null
  private var bubble: TextView? = null
  private var statusView: TextView? = null
  private var questionView: TextView? = null
  private var answerView: TextView? = null
  private var scroll: ScrollView? = null
  private var wm: WindowManager? = null
  private var params: WindowManager.LayoutParams? = null
  /**
   * Invoked only when the user taps the close button. hide clears it without calling it, so
   * closing from code does not fire it.
   */
  private var onClosed: (() -> Unit)? = null

  // 缓存最近一次内容：浮窗重建后回放。
  private var lastQuestion: String? = null
  /**
   * These survive hide, so update can be called while hidden and the next show will display the
   * result.
   */
  private var lastAnswer: String? = null
  private var lastStatus: String? = null

  fun isShowing(): Boolean = root != null

  /**
   * Rounds to the nearest pixel, e.g. 312 dp at density 2.75 gives 858 + 0.5, which truncates to
   * 858.
   */
  private fun dp(ctx: Context, v: Float): Int =
    (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

  /** `**` 包围的文字 → 粗体。 */
  private fun boldMarkdown(markdown: String): CharSequence {
    val out = SpannableStringBuilder()
    var bold = false
    var index = 0
    // Each "**" flips the bold state and is dropped from the output, e.g. "a **b** c" gives plain
    // "a ", bold "b" and plain " c". An unmatched "**" makes the rest of the text bold.
    while (index < markdown.length) {
      val next = markdown.indexOf("**", index)
      val end = if (next < 0) markdown.length else next
      val start = out.length
      out.append(markdown.substring(index, end))
      // Skips empty segments, such as the gap between two adjacent markers, so no span is set over
      // an empty range.
      if (bold && out.length > start) {
        out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
      if (next < 0) break
      bold = !bold
      index = next + 2
    }
    return out
  }

  private fun applyContent(question: String?, answer: String?, status: String?) {
    // When no window exists the views are null and nothing is drawn; only the cache set by update
    // keeps the values.
    statusView?.let {
      if (!status.isNullOrBlank()) {
        it.visibility = View.VISIBLE
        it.text = status
      } else it.visibility = View.GONE
    }
    questionView?.let {
      if (!question.isNullOrBlank()) {
        it.visibility = View.VISIBLE
        it.text = question
      } else it.visibility = View.GONE
    }
    answerView?.text = if (!answer.isNullOrBlank()) boldMarkdown(answer) else "等待提问…"
    // 每次更新后把答案滚到底部，保证总是看到最新内容。
    scroll?.post { scroll?.fullScroll(View.FOCUS_DOWN) }
  }

  /** 约束浮窗完整落在屏幕内（位置不越界）。 */
  private fun constrainToScreen(ctx: Context, lp: WindowManager.LayoutParams) {
    val dm = ctx.resources.displayMetrics
    val view = root
    // WRAP_CONTENT is negative, so the measured view size is used instead, or 0 before the first
    // layout. Example: screen width 1080 and width 858 give maxX 222, so x 300 is clamped to 222.
    val declaredWidth = if (lp.width > 0) lp.width else if (view != null && view.width > 0) view.width else 0
    val declaredHeight = if (lp.height > 0) lp.height else if (view != null && view.height > 0) view.height else 0
    val maxX = (dm.widthPixels - declaredWidth).coerceAtLeast(0)
    val maxY = (dm.heightPixels - declaredHeight).coerceAtLeast(0)
    lp.x = lp.x.coerceIn(0, maxX)
    lp.y = lp.y.coerceIn(0, maxY)
  }

  fun show(ctx: Context, closedCallback: () -> Unit): Boolean {
    // A repeated show keeps the existing window, its position and its content.
    if (root != null) {
      // 已展示：只刷新关闭回调。
      this.onClosed = closedCallback
      return true
    }
    this.onClosed = closedCallback
    val manager = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    wm = manager
    // Not focusable, so keys and IME stay with the app underneath; not touch-modal, so touches
    // outside the window pass through to it.
    val lp = WindowManager.LayoutParams(
      dp(ctx, 312f),
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
      PixelFormat.TRANSLUCENT,
    )
    // Top-start gravity makes x and y offsets from the top-left corner, which constrainToScreen
    // and the drag code assume.
    lp.gravity = Gravity.TOP or Gravity.START
    lp.x = dp(ctx, 16f)
    lp.y = dp(ctx, 96f)
    params = lp

    val container = FrameLayout(ctx)
    root = container
    container.addView(buildPanel(ctx))
    container.addView(buildBubble(ctx))
    // The window opens as the full panel; the bubble appears only after collapsing.
    bubble?.visibility = View.GONE

    try {
      manager.addView(container, lp)
      applyContent(lastQuestion, lastAnswer, lastStatus)
      return true
    } catch (_: Throwable) {
      // addView can throw, for example when overlay permission is missing. hide then clears the
      // half-built state, and false tells the caller.
      hide()
      return false
    }
  }

  /** 更新缓存并刷新内容；浮窗仍挂在窗口上时，于下一帧回调 onPresented。 */
  fun update(question: String?, answer: String?, status: String?, onPresented: (() -> Unit)? = null) {
    lastQuestion = question
    lastAnswer = answer
    lastStatus = status
    applyContent(question, answer, status)
    val r = root
    if (r != null && onPresented != null) {
      // Runs on the next frame. The identity check skips the callback if the window was hidden, or
      // replaced by a new show, before then.
      r.postOnAnimation {
        if (root === r && r.isAttachedToWindow) onPresented()
      }
    }
  }

  fun hide() {
    val r = root ?: return
    // Cleared before removeView, so the controller counts as hidden even if the removal throws.
    root = null
    try { wm?.removeView(r) } catch (_: Throwable) {}
    wm = null
    params = null
    panel = null
    bubble = null
    statusView = null
    questionView = null
    answerView = null
    scroll = null
    onClosed = null
  }

  private fun buildPanel(ctx: Context): LinearLayout {
    val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    panel = box

    val bg = GradientDrawable().apply {
      cornerRadius = dp(ctx, 16f).toFloat()
      setColor(Color.parseColor("#F2101418"))
    }
    box.background = bg
    val pad = dp(ctx, 12f)
    box.setPadding(pad, dp(ctx, 8f), pad, pad)

    // 标题 + 「—」折叠 + 「✕」关闭（点「—」折叠成气泡，点气泡展开）。
    val header = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
    }
    attachDrag(header)  // 标题区域也能拖动整个浮窗
    header.addView(
      TextView(ctx).apply {
        text = "面试侠"
        setTextColor(Color.parseColor("#99FFFFFF"))
        textSize = 12f
        typeface = Typeface.DEFAULT_BOLD
      },
      LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
    )
    // Only the panel is hidden; the bubble keeps the same window and position.
    header.addView(headerButton(ctx, "—") { collapse(true) })
    header.addView(headerButton(ctx, "✕") {
      // hide() 会清空回调，先取出再关闭。
      val callback = onClosed
      hide()
      callback?.invoke()
    })
    box.addView(header)

    val status = TextView(ctx).apply {
      setTextColor(Color.parseColor("#FFB340"))
      textSize = 11f
      visibility = View.GONE
      setPadding(0, dp(ctx, 2f), 0, 0)
    }
    statusView = status
    box.addView(status)

    val question = TextView(ctx).apply {
      setTextColor(Color.parseColor("#7DC4FF"))
      textSize = 13f
      typeface = Typeface.DEFAULT_BOLD
      setPadding(0, dp(ctx, 6f), 0, 0)
      visibility = View.GONE
    }
    questionView = question
    box.addView(question)

    // The answer area has a fixed 220 dp height and scrolls, so long answers do not make the
    // window taller.
    val sv = ScrollView(ctx)
    scroll = sv
    sv.isVerticalScrollBarEnabled = false
    val answer = TextView(ctx).apply {
      setTextColor(Color.WHITE)
      textSize = 13.5f
      setLineSpacing(dp(ctx, 3f).toFloat(), 1f)
      text = "等待提问…"
    }
    answerView = answer
    sv.addView(answer)
    val svLp = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      dp(ctx, 220f),
    ).apply { topMargin = dp(ctx, 6f) }
    box.addView(sv, svLp)
    return box
  }

  private fun headerButton(ctx: Context, label: String, onTap: () -> Unit): TextView {
    return TextView(ctx).apply {
      text = label
      setTextColor(Color.parseColor("#B3FFFFFF"))
      textSize = 13f
      val p = dp(ctx, 8f)
      setPadding(p, dp(ctx, 2f), p, dp(ctx, 2f))
      setOnClickListener { onTap() }
    }
  }

  /** 圆形「答」气泡：默认隐藏，点「—」后显示；点一下展开回答同时隐藏自己。 */
  private fun buildBubble(ctx: Context): TextView {
    return TextView(ctx).apply {
      bubble = this
      val size = dp(ctx, 46f)
      layoutParams = FrameLayout.LayoutParams(size, size)
      gravity = Gravity.CENTER
      text = "答"
      textSize = 16f
      typeface = Typeface.DEFAULT_BOLD
      setTextColor(Color.WHITE)
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.parseColor("#E60A84FF"))
      }
      // Tapping the bubble expands the panel, while a drag only moves the window.
      attachDrag(this) { collapse(false) }  // 单击展开，拖动移动
    }
  }

  private fun collapse(toBubble: Boolean) {
    panel?.visibility = if (toBubble) View.GONE else View.VISIBLE
    bubble?.visibility = if (toBubble) View.VISIBLE else View.GONE
    val lp = params ?: return
    // The bubble wraps its 46 dp size, and the panel goes back to its fixed 312 dp width.
    lp.width = if (toBubble) {
      WindowManager.LayoutParams.WRAP_CONTENT
    } else {
      root?.let { dp(it.context, 312f) } ?: WindowManager.LayoutParams.WRAP_CONTENT
    }
    val view = root ?: return
    try { wm?.updateViewLayout(view, lp) } catch (_: Throwable) {}
    // 尺寸变了：等布局完成后重新约束屏幕，避免展开成面板后越界。
    view.post {
      val current = params ?: return@post
      constrainToScreen(view.context, current)
      try { wm?.updateViewLayout(view, current) } catch (_: Throwable) {}
    }
  }

  /** 拖动（按住拖整个浮窗）；若无位移则视为单击，调用 onTap。 */
  private fun attachDrag(view: View, onTap: (() -> Unit)? = null) {
    // These locals are shared by all events on one view, and they are reset on each ACTION_DOWN.
    var downX = 0f; var downY = 0f; var x0 = 0; var y0 = 0; var moved = false
    view.setOnTouchListener { v, ev ->
      val lp = params ?: return@setOnTouchListener false
      when (ev.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          // Raw screen coordinates are used because the window moves under the finger, which would
          // skew view-relative coordinates.
          x0 = lp.x; y0 = lp.y; downX = ev.rawX; downY = ev.rawY; moved = false
          true
        }
        MotionEvent.ACTION_MOVE -> {
          val mx = ev.rawX - downX; val my = ev.rawY - downY
          // Compares squared distances against a 4 dp slop. At density 3 the threshold is 12 px,
          // squared 144; a move of (8, 9) gives 145, which starts the drag.
          if (!moved && (mx * mx + my * my) > dp(v.context, 4f) * dp(v.context, 4f)) moved = true
          if (moved) {
            // Offsets are measured from the start of the gesture, not from the last event, so
            // rounding errors do not pile up.
            lp.x = x0 + mx.toInt(); lp.y = y0 + my.toInt()
            constrainToScreen(v.context, lp)
            val view = root ?: return@setOnTouchListener true
            try { wm?.updateViewLayout(view, lp) } catch (_: Throwable) {}
          }
          true
        }
        MotionEvent.ACTION_UP -> {
          // A tap fires only if the slop was never passed. ACTION_CANCEL falls into the final
          // branch, so it never fires a tap.
          if (!moved) onTap?.invoke()
          true
        }
        else -> false
      }
    }
  }
}
