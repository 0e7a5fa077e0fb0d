/*
 * Draws a horizontal row of star images for showing and picking a rating, configured from XML
 * attributes. The init block reads the attributes once and then builds one ImageView per star.
 * Each star's click handler works out a new rating from the current _starStep and the tapped
 * index, then hands it to setStar. setStar repaints every star as filled, half or empty and
 * notifies the listener 200 ms later. The rating is held only in _starStep, which the click
 * handlers read on each tap.
 */
package com.example.attrs

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import java.math.BigDecimal
import kotlin.math.roundToInt
import kotlin.properties.Delegates

class RatingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

  /**
   * 星星数量
   */
  private var _starCount by Delegates.notNull<Int>()

  /**
   * 星星图标大小
   */
  private var _starImageSize by Delegates.notNull<Float>()

  /**
   * 星星图标之间的间距
   */
  private var _starPadding by Delegates.notNull<Float>()

  /**
   * 当前选择/评分的星标
   */
  private var _starStep by Delegates.notNull<Float>()

  /**
   * 评分时每个步长
   */
  private var _stepSize by Delegates.notNull<StepSize>()

  /**
   * 星级图标选中效果
   */
  private var filledDrawable: Drawable? = null

  /**
   * 星级图标清除效果
   */
  private var emptyDrawable: Drawable? = null

  /**
   * 星级图标半选状态
   */
  private var halfDrawable: Drawable? = null

  /**
   * 回调
   */
  private var ratingListener: OnRatingChangeListener? = null

  /**
   * 评分改变回调
   */
  interface OnRatingChangeListener {
    fun onRatingChanged(rating: Float)
  }

  /**
   * 用于标识两种评分步长的枚举量
   */
  enum class StepSize(val step: Int) {
    Half(0),
    Full(1);

    companion object {

      /**
       * Maps the stepSize attribute: 0 gives Half, 1 gives Full, and any other value throws, which
       * fails view construction.
       */
      fun fromValue(value: Int): StepSize {
        for (stepSize in values()) {
          if (stepSize.step == value) {
            return stepSize
          }
        }
        throw IllegalArgumentException()
      }
    }
  }

  // 初始化属性
  private fun initAttributes(attrs: AttributeSet?, defStyleAttr: Int) {

    orientation = HORIZONTAL
    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

    val typeArray = context.obtainStyledAttributes(
        attrs, R.styleable.RatingView, defStyleAttr, 0
    )

    _starCount = typeArray.getInteger(R.styleable.RatingView_starCount, 5)
    if (typeArray.hasValue(R.styleable.RatingView_starEmpty)) {
      emptyDrawable = typeArray.getDrawable(R.styleable.RatingView_starEmpty)
    }
    if (typeArray.hasValue(R.styleable.RatingView_starFilled)) {
      filledDrawable = typeArray.getDrawable(R.styleable.RatingView_starFilled)
    }
    if (typeArray.hasValue(R.styleable.RatingView_starHalf)) {
      halfDrawable = typeArray.getDrawable(R.styleable.RatingView_starHalf)
    }
    _starImageSize = typeArray.getDimension(R.styleable.RatingView_starImageSize, 20f)
    _starPadding = typeArray.getDimension(R.styleable.RatingView_starPadding, 10f)
    // With the default of 0, every star starts empty.
    _starStep = typeArray.getFloat(R.styleable.RatingView_starStep, 0F)
    _stepSize = StepSize.fromValue(
        typeArray.getInt(
            R.styleable.RatingView_stepSize, 1
        )
    )
    typeArray.recycle()

    createStarViews()
  }

  // 创建星级图标
  private fun createStarViews() {
    for (i in 0 until _starCount) {
      val imageView = createStarView(i)
      // The stars show the starting rating as setStar would: full, then half, then empty.
      imageView.setImageDrawable(if (i < _starStep.toInt()) filledDrawable else if (i < _starStep) halfDrawable else emptyDrawable)
      imageView.setOnClickListener {
        var rating = _starStep
        // BigDecimal on the string forms gives the exact fractional part, so de is zero only for
        // whole ratings. index then becomes the last lit star: 2.5 gives 2, and 3.0 also gives 2.
        val num = BigDecimal(_starStep.toString())
        val num2 = BigDecimal(_starStep.toInt().toString())
        val de = num.subtract(num2).toFloat()
        var index = _starStep.toInt()
        if (de == 0f) {
          index -= 1
        }
        // Tapping a star past the last lit one, or before it, sets the rating to that star's
        // position plus 1; for example, rating 2.5 and a tap on the fifth star gives 5.
        if (indexOfChild(it) <= index) {
          // Tapping the last lit star returns without change under Full. Under Half it toggles:
          // rating 2.5 with the third star showing halfDrawable becomes 3, and rating 3.0 becomes
          // 2.5.
          rating = if (indexOfChild(it) == index) {
            if (_stepSize == StepSize.Full) {
              return@setOnClickListener
            }
            val isHalf = imageView.drawable.current.constantState
                ?.equals(halfDrawable?.constantState) == true
            if (isHalf) {
              indexOfChild(it) + 1f
            } else {
              indexOfChild(it) + 0.5f
            }
          } else {
            indexOfChild(it) + 1f
          }
        } else {
          rating = indexOfChild(it) + 1f
        }
        setStar(rating)
      }
      addView(imageView)
    }

  }

  // 创建每个星级图标
  private fun createStarView(index: Int): AppCompatImageView {
    val imageView = AppCompatImageView(context)
    val layoutParams = LayoutParams(
        _starImageSize.roundToInt(), _starImageSize.roundToInt()
    )
    // The last star gets no right margin, so five stars get four gaps of _starPadding.
    if (index == _starCount - 1) {
      layoutParams.setMargins(0, 0, 0, 0)
    } else {
      layoutParams.setMargins(0, 0, _starPadding.roundToInt(), 0)
    }
    imageView.layoutParams = layoutParams
    imageView.adjustViewBounds = true
    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
    imageView.minimumWidth = 10
    imageView.maxHeight = 10
    return imageView
  }

  // 设置评分
  fun setStar(step: Float) {
    // Stored first so that later taps compute from this value.
    _starStep = step
    val stepInt = step.toInt()
    val substract = BigDecimal(step.toString()).subtract(BigDecimal(stepInt.toString()))
        .toFloat()
    // 设置选中星星
    for (i in 0 until stepInt) {
      val starImageView = getChildAt(i) as ImageView
      starImageView.setImageDrawable(filledDrawable)
    }
    // 设置未选中星星
    for (i in stepInt until _starCount) {
      val starImageView = getChildAt(i) as ImageView
      starImageView.setImageDrawable(emptyDrawable)
    }
    // 设置半选中状态
    if (substract > 0) {
      (getChildAt(stepInt) as ImageView).setImageDrawable(halfDrawable)
    }
    // 评分改变，延迟200ms回调
    postDelayed({
      // ratingListener is read only when this runs, so a listener set within the 200 ms still gets
      // the call; each setStar posts its own call.
      notifyRatingChanged(step)
    }, 200)
  }

  // 设置评分改变监听
  fun setOnRatingChangeListener(listener: OnRatingChangeListener) {
    ratingListener = listener
  }

  // 评分改变回调
  private fun notifyRatingChanged(rating: Float) {
    ratingListener?.onRatingChanged(rating)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
  }

  init {
    // This init block sits after every notNull delegate so they exist before initAttributes writes
    // through them. Moved higher, a delegate would still be null.
    initAttributes(attrs, defStyleAttr)
  }
}
