package view.compat;

import android.view.View;

import view.compat.animation.ViewPropertyAnimator;

/**
 * Every setter here routes the same way: through the Animation-based emulation in
 * ViewPropertyAnimator when isLegacy is true, otherwise straight to the View's own property
 * setter.
 */
public final class ViewPropertyCompat {
  /**
   * @param view The `View` instance to set the alpha value.
   * @param value Set the view's alpha value to the given float value.
   */
  public static void setAlpha(View view, float value) {
    // isLegacy is a static final read once at class load, so all calls in a process take the same
    // branch.
    if (ViewPropertyAnimator.isLegacy)
      ViewPropertyAnimator.getInstance(view).setAlpha(value);
    else
      ViewPropertyDefault.setAlpha(view, value);
  }

  /**
   * @param view The `View` instance to set the pivot value.
   * @param value Sets the x location of the point around which the view is rotated and scaled.
   */
  public static void setPivotX(View view, float value) {
    // On the legacy path, setting either pivot coordinate marks the pivot as explicit. From then
    // on the other axis uses its stored value, which starts at 0, instead of the view centre.
    if (ViewPropertyAnimator.isLegacy)
      ViewPropertyAnimator.getInstance(view).setPivotX(value);
    else
      ViewPropertyDefault.setPivotX(view, value);
  }

  /**
   * @param view The `View` instance to set the pivot value.
   * @param value Sets the y location of the point around which the view is rotated and scaled.
   */
  public static void setPivotY(View view, float value) {
    if (ViewPropertyAnimator.isLegacy)
      ViewPropertyAnimator.getInstance(view).setPivotY(value);
    else
      ViewPropertyDefault.setPivotY(view, value);
  }

  /**
   * @param view The `View` instance to set the rotation value.
   * @param value Set the degree of rotation of this view along the 2D screen.
   */
  public static void setRotation(View view, float value) {
    if (ViewPropertyAnimator.isLegacy)
      ViewPropertyAnimator.getInstance(view).setRotation(value);
    else
      ViewPropertyDefault.setRotation(view, value);
  }

  /**
   * @param view The `View` instance to set the rotation value.
   * @param value Set the degree of rotation of this view along the horizontal axis through
   * the pivot point.
   */
  public static void setRotationX(View view, float value) {
    if (ViewPropertyAnimator.isLegacy)
      ViewPropertyAnimator.getInstance(view).setRotationX(value);
    else
      ViewPropertyDefault.setRotationX(view, value);
  }

  /**
   * @param view The `View` instance to set the rotation value.
   * @param value Set the degree of rotation of this view along the vertical axis through
   * the pivot point.
   */
  public static void setRotationY(View view, float value) {
    if (ViewPropertyAnimator.isLegacy)
      ViewPropertyAnimator.getInstance(view).setRotationY(value);
    else
      ViewPropertyDefault.setRotationY(view, value);
  }

  /**
   * @param view The `View` instance to set the scale value.
   * @param value Set the amount to scale the view in the X direction around its pivot point.
   */
  public static void setScaleX(View view, float value) {
    if (ViewPropertyAnimator.isLegacy)
      ViewPropertyAnimator.getInstance(view).setScaleX(value);
    else
      ViewPropertyDefault.setScaleX(view, value);
  }

  /**
   * @param view The `View` instance to set the scale value.
   * @param value Set the amount to scale the view in the Y direction around its pivot point.
   */
  public static void setScaleY(View view, float value) {
    if (ViewPropertyAnimator.isLegacy)
      ViewPropertyAnimator.getInstance(view).setScaleY(value);
    else
      ViewPropertyDefault.setScaleY(view, value);
  }

  /**
   * @param view The `View` instance to set the translation value.
   * @param value Set the horizontal offset to the position of the view from its left position.
   */
  public static void setTranslationX(View view, float value) {
    if (ViewPropertyAnimator.isLegacy)
      ViewPropertyAnimator.getInstance(view).setTranslationX(value);
    else
      ViewPropertyDefault.setTranslationX(view, value);
  }

  /**
   * @param view The `View` instance to set the translation value.
   * @param value Set the vertical offset to the position of the view from its top position
   */
  public static void setTranslationY(View view, float value) {
    if (ViewPropertyAnimator.isLegacy)
      ViewPropertyAnimator.getInstance(view).setTranslationY(value);
    else
      ViewPropertyDefault.setTranslationY(view, value);
  }

  /**
   * Reached only when isLegacy is false, where View itself provides these property setters.
   */
  private static final class ViewPropertyDefault {
    static void setAlpha(View view, float value) {
      view.setAlpha(value);
    }

    static void setPivotX(View view, float value) {
      view.setPivotX(value);
    }

    static void setPivotY(View view, float value) {
      view.setPivotY(value);
    }

    static void setRotation(View view, float value) {
      view.setRotation(value);
    }

    static void setRotationX(View view, float value) {
      view.setRotationX(value);
    }

    static void setRotationY(View view, float value) {
      view.setRotationY(value);
    }

    static void setScaleX(View view, float value) {
      view.setScaleX(value);
    }

    static void setScaleY(View view, float value) {
      view.setScaleY(value);
    }

    static void setTranslationX(View view, float value) {
      view.setTranslationX(value);
    }

    static void setTranslationY(View view, float value) {
      view.setTranslationY(value);
    }
  }
}
