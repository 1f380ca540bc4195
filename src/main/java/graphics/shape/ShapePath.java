package graphics.shape;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import app.drawing.ShadowPainter;

import java.util.ArrayList;
import java.util.List;

/** A class describing a path that can be modified and then drawn on a {@link Canvas}. */
@SuppressWarnings({"FloatingPointEquality", "deprecation"})
public class ShapePath {

  /** X coordinate of the start point of the shape. */
  @Deprecated
  public float startX;
  /** Y coordinate of the start point of the shape. */
  @Deprecated
  public float startY;
  /** X coordinate of the current end point. */
  @Deprecated
  public float endX;
  /** Y coordinate of the current end point. */
  @Deprecated
  public float endY;
  /** Current shadow angle in degrees. */
  @Deprecated
  public float currentAngle;
  /** Angle in degrees at which the shape ends. */
  @Deprecated
  public float endAngle;

  // Replayed onto a Path by applyToPath in the order added.
  public final List<PathOperation> pathOperations;
  // Shadow pieces in drawing order. Besides one entry per line or arc, this holds zero-size
  // connector arcs from addAngleConnector, so it can be longer than pathOperations.
  public final List<ShadowOperation> shadowCompatOperations;

  public boolean closed;

  public ShapePath() {
    pathOperations = new ArrayList<>();
    shadowCompatOperations = new ArrayList<>();
    // Starts at the origin facing ANGLE_UP, with current and end angle both 270.
    reset(0, 0);
  }

  /** Reset this {@link ShapePath} to start a new shape at the given point */
  public void reset(float startX, float startY) {
    resetWithAngles(startX, startY, DEFAULT_CURRENT_ANGLE, 0);
  }

  /**
   * Reset this {@link ShapePath} to start a new shape at the given point with given angles
   *
   * @param startAngle angle in degrees of the start point of the first operation
   * @param sweepAngle angular span in degrees of the first operation
   */
  public void resetWithAngles(
      float startX, float startY, float startAngle, float sweepAngle) {
    setStartX(startX);
    setStartY(startY);
    setEndX(startX);
    setEndY(startY);
    setCurrentAngle(startAngle);
    // Example: start 270, sweep 180 gives 450 % 360 = 90. Java's float % keeps the sign of the
    // dividend, so a sum of -90 stays -90.
    setEndAngle((startAngle + sweepAngle) % 360);
    pathOperations.clear();
    shadowCompatOperations.clear();
    closed = false;
  }

  /**
   * Adds a {@link LineOperation} to the given end point.
   */
  public void lineTo(float x, float y) {
    LineOperation operation = new LineOperation();
    LineOperation.setX(operation, x);
    LineOperation.setY(operation, y);
    pathOperations.add(operation);
    // Built before the end point moves, so the shadow line runs from the previous end point to (x,
    // y).
    LineShadowOperation shadowOperation =
        new LineShadowOperation(operation, getEndX(), getEndY());
    // A straight edge keeps one direction, so the shadow starts and ends at the same angle: the
    // line's angle plus ANGLE_UP. A horizontal line gives 0 + 270 = 270 for both.
    addShadowOperation(
        shadowOperation,
        shadowOperation.getAngle() + ANGLE_UP,
        shadowOperation.getAngle() + ANGLE_UP);
    // Must come after the shadow operation has captured the old end point.
    setEndX(x);
    setEndY(y);
  }

  /**
   * Adds a {@link ArcOperation} defined by angles to the current shape path.
   *
   * @param startAngle angle in degrees of the start point
   * @param sweepAngle angular span in degrees of the arc along the perimeter of the shape
   */
  public void addArc(
      float left, float top, float right, float bottom, float startAngle, float sweepAngle) {
    ArcOperation operation = new ArcOperation(left, top, right, bottom);
    ArcOperation.setStartAngleOf(operation, startAngle);
    ArcOperation.setSweepAngleOf(operation, sweepAngle);
    pathOperations.add(operation);
    ArcShadowOperation shadowOperation = new ArcShadowOperation(operation);

    // Not reduced modulo 360; both the shadow angle and the new end point use it.
    float endAngle = startAngle + sweepAngle;
    // A negative sweep runs the arc the other way, so the shadow angles are turned by 180.
    // Example: start 90, sweep -90 ends at 0, giving shadow angles 270 and 180.
    boolean drawClockwise = sweepAngle < 0;
    float startShadowAngle = drawClockwise ? (180 + startAngle) % 360 : startAngle;
    float endShadowAngle = drawClockwise ? (180 + endAngle) % 360 : endAngle;
    addShadowOperation(shadowOperation, startShadowAngle, endShadowAngle);

    // The end point lies on the oval of the bounds: x uses the half-width and y the half-height.
    // Example: bounds 0, 0, 100, 50 and end angle 90 give (50 + 50 * cos 90, 25 + 25 * sin 90) =
    // (50, 50).
    float centerX = (left + right) / 2f;
    float centerY = (top + bottom) / 2f;
    float radius = (right - left) / 2f;
    setEndX(centerX + radius * (float) Math.cos(Math.toRadians(endAngle)));
    setEndY(centerY + (bottom - top) / 2f * (float) Math.sin(Math.toRadians(endAngle)));
  }

  /**
   * Adds a {@link ShadowOperation} to the compat shadow decomposition of this {@link ShapePath},
   * first connecting the current angle to the start angle of the shadow.
   *
   * @param shadowOperation shadow operation to be added
   * @param startShadowAngle angle in degrees of starting point of the shadow
   * @param endShadowAngle angle in degrees of ending point of the shadow
   */
  public final void addShadowOperation(
      ShadowOperation shadowOperation, float startShadowAngle, float endShadowAngle) {
    // The connector goes first so it turns from the previous end angle to this start angle. The
    // current angle moves only once the operation is in the list.
    addAngleConnector(startShadowAngle);
    shadowCompatOperations.add(shadowOperation);
    setCurrentAngle(endShadowAngle);
  }

  /** Applies all path operations of this path to the given {@link Path} using the transform. */
  public void applyToPath(Matrix transform, Path path) {
    for (int i = 0, size = pathOperations.size(); i < size; i++) {
      pathOperations.get(i).applyToPath(transform, path);
    }
  }

  /** Check if the shape is closed. */
  public boolean isClosed() {
    return closed;
  }

  public ShadowOperation createShadowCompatOperation(final Matrix transform) {
    // This appends a closing connector to this path's own shadow list, not only to the copy. A
    // second call finds the angle already at the end angle, or the turn again over 180, and adds
    // nothing.
    addAngleConnector(getEndAngle());

    // Copy the transform and the current shadow operations so later changes to this path do not
    // affect the returned operation.
    final Matrix copy = new Matrix(transform);
    // The list is copied, but its elements are the same operation objects.
    final List<ShadowOperation> operations = new ArrayList<>(shadowCompatOperations);
    return new ShadowOperation() {
      @Override
      public void draw(
          Matrix matrix, ShadowPainter shadowPainter, int shadowElevation, Canvas canvas) {
        for (ShadowOperation operation : operations) {
          // The matrix passed to draw is ignored and the copy taken at creation is used.
          operation.draw(copy, shadowPainter, shadowElevation, canvas);
        }
      }
    };
  }

  // In Canvas angles, where y grows downward, 270 degrees points up.
  private static final float ANGLE_UP = 270;
  private static final float DEFAULT_CURRENT_ANGLE = ANGLE_UP;

  public final void setStartX(float startX) {
    this.startX = startX;
  }

  public final void setStartY(float startY) {
    this.startY = startY;
  }

  public final void setEndX(float endX) {
    this.endX = endX;
  }

  public final void setEndY(float endY) {
    this.endY = endY;
  }

  public final float getCurrentAngle() {
    return currentAngle;
  }

  public final void setCurrentAngle(float currentAngle) {
    this.currentAngle = currentAngle;
  }

  public float getStartX() {
    return startX;
  }

  public float getStartY() {
    return startY;
  }

  public float getEndX() {
    return endX;
  }

  public float getEndY() {
    return endY;
  }

  public final float getEndAngle() {
    return endAngle;
  }

  public final void setEndAngle(float endAngle) {
    this.endAngle = endAngle;
  }

  /**
   * Adds an arc {@link ShadowOperation} turning from the current angle to the given angle, if the
   * angles differ and the turn is at most 180 degrees.
   */
  public final void addAngleConnector(float angle) {
    // Exact float comparison, so angles that differ only by rounding still get a connector.
    if (getCurrentAngle() == angle) {
      return;
    }

    // Only the lesser angle is drawn.
    float sweepAngle = ((angle - getCurrentAngle()) + 360) % 360;
    // When skipped, the current angle stays, so the next connector is measured from the old angle.
    if (sweepAngle > 180) {
      return;
    }

    // Zero-size arc at the current end point, used only for the shadow.
    ArcOperation operation =
        new ArcOperation(getEndX(), getEndY(), getEndX(), getEndY());
    ArcOperation.setStartAngleOf(operation, getCurrentAngle());
    ArcOperation.setSweepAngleOf(operation, sweepAngle);

    shadowCompatOperations.add(new ArcShadowOperation(operation));
    setCurrentAngle(angle);
  }

  /** Draws a straight line to the given point. */
  public static class LineOperation extends PathOperation {
    public float x;
    public float y;

    @Override
    public void applyToPath(Matrix transformMatrix, Path path) {
      // The operation's own matrix is overwritten with the inverse on each call. The round trip
      // means x and y are read in the shape's untransformed coordinates.
      Matrix inverse = this.matrix;
      transformMatrix.invert(inverse);
      path.transform(inverse);

      path.lineTo(x, y);

      // Transform the path back with the original matrix
      path.transform(transformMatrix);
    }

    public static float getX(LineOperation $this) {
      return $this.x;
    }

    public static float setX(LineOperation $this, float x) {
      $this.x = x;
      return x;
    }

    public static float getY(LineOperation $this) {
      return $this.y;
    }

    public static float setY(LineOperation $this, float y) {
      $this.y = y;
      return y;
    }
  }

  public abstract static class ShadowOperation {
    /**
     * One instance is shared by every operation. LineShadowOperation copies the matrix it receives
     * before changing it.
     */
    public static final Matrix IDENTITY_MATRIX = new Matrix();

    public abstract void draw(
        Matrix transform, ShadowPainter shadowPainter, int shadowElevation, Canvas canvas);

    public final void drawWithIdentityMatrix(
        ShadowPainter shadowPainter, int shadowElevation, Canvas canvas) {
      draw(IDENTITY_MATRIX, shadowPainter, shadowElevation, canvas);
    }
  }

  public static class LineShadowOperation extends ShadowOperation {
    public final LineOperation lineOperation;
    public final float startX;
    public final float startY;

    public LineShadowOperation(LineOperation lineOperation, float startX, float startY) {
      this.lineOperation = lineOperation;
      this.startX = startX;
      this.startY = startY;
    }

    @Override
    public void draw(
        Matrix transform, ShadowPainter shadowPainter, int shadowElevation, Canvas canvas) {
      float length =
          (float) Math.hypot(
              LineOperation.getY(lineOperation) - startY,
              LineOperation.getX(lineOperation) - startX);
      // The edge is laid along the x axis from 0 to the length, and the matrix moves it onto the
      // real line.
      RectF edge = new RectF(0, 0, length, 0);
      Matrix shadowTransform = new Matrix(transform);
      // Both calls pre-concatenate, so points are rotated first, then moved to the start point,
      // then mapped by transform.
      shadowTransform.preTranslate(startX, startY);
      shadowTransform.preRotate(getAngle());
      shadowPainter.drawEdgeShadow(canvas, shadowTransform, edge, shadowElevation);
    }

    /**
     * atan yields -90 to 90, so the sign of the x difference is lost: ends at (10, 0) and (-10, 0)
     * from the origin both give 0. A vertical line divides by a float zero, giving 90 or -90.
     */
    public float getAngle() {
      return (float)
          Math.toDegrees(
              Math.atan(
                  (LineOperation.getY(lineOperation) - startY)
                      / (LineOperation.getX(lineOperation) - startX)));
    }
  }

  public static class ArcShadowOperation extends ShadowOperation {
    public final ArcOperation operation;

    public ArcShadowOperation(ArcOperation operation) {
      this.operation = operation;
    }

    @Override
    public void draw(
        Matrix transform, ShadowPainter shadowPainter, int shadowElevation, Canvas canvas) {
      final float startAngle = ArcOperation.startAngleOf(operation);
      final float sweepAngle = ArcOperation.sweepAngleOf(operation);
      final RectF bounds =
          new RectF(
              ArcOperation.leftOf(operation),
              ArcOperation.topOf(operation),
              ArcOperation.rightOf(operation),
              ArcOperation.bottomOf(operation));

      shadowPainter.drawCornerShadow(
          canvas, transform, bounds, shadowElevation, startAngle, sweepAngle);
    }
  }

  /** An abstract class that knows how to add its shape to the path. */
  public abstract static class PathOperation {
    public final Matrix matrix = new Matrix();

    public abstract void applyToPath(Matrix transformMatrix, Path path);
  }

  /** Transform the {@link Path} by drawing the path represented by a {@link ArcOperation}. */
  public static class ArcOperation extends PathOperation {

    /**
     * Shared by every ArcOperation and overwritten on each applyToPath call, so its contents mean
     * something only during one call.
     */
    public static final RectF scratchRect = new RectF();

    // left bound of the arc's oval
    @Deprecated
    public float left;
    // top bound of the arc's oval
    @Deprecated
    public float top;
    // right bound of the arc's oval
    @Deprecated
    public float right;
    // bottom bound of the arc's oval
    @Deprecated
    public float bottom;
    // angle of arc's beginning in degrees
    @Deprecated
    public float startAngle;
    // angle of arc's extent in degrees
    @Deprecated
    public float sweepAngle;

    /**
     * Angles stay 0 until set through setStartAngleOf and setSweepAngleOf.
     */
    public ArcOperation(float left, float top, float right, float bottom) {
      setLeft(left);
      setTop(top);
      setRight(right);
      setBottom(bottom);
    }

    public final float getLeft() {
      return left;
    }

    public final void setLeft(float left) {
      this.left = left;
    }

    public final float getTop() {
      return top;
    }

    public final void setTop(float top) {
      this.top = top;
    }

    public final float getRight() {
      return right;
    }

    public final void setRight(float right) {
      this.right = right;
    }

    public final float getBottom() {
      return bottom;
    }

    public final void setBottom(float bottom) {
      this.bottom = bottom;
    }

    public final float getStartAngle() {
      return startAngle;
    }

    public final void setStartAngle(float startAngle) {
      this.startAngle = startAngle;
    }

    public final float getSweepAngle() {
      return sweepAngle;
    }

    public final void setSweepAngle(float sweepAngle) {
      this.sweepAngle = sweepAngle;
    }

    @Override
    public void applyToPath(Matrix transformMatrix, Path path) {
      Matrix inverse = this.matrix;
      transformMatrix.invert(inverse);
      path.transform(inverse);

      scratchRect.set(getLeft(), getTop(), getRight(), getBottom());

      // With forceMoveTo false, a line joins the current point to the arc start if they differ,
      // keeping the outline connected.
      path.arcTo(scratchRect, getStartAngle(), getSweepAngle(), false /* forceMoveTo */);

      // Transform the path back with the original matrix
      path.transform(transformMatrix);
    }

    public static float leftOf(ArcOperation $this) {
      return $this.getLeft();
    }

    public static float topOf(ArcOperation $this) {
      return $this.getTop();
    }

    public static float rightOf(ArcOperation $this) {
      return $this.getRight();
    }

    public static float bottomOf(ArcOperation $this) {
      return $this.getBottom();
    }

    public static float startAngleOf(ArcOperation $this) {
      return $this.getStartAngle();
    }

    public static void setStartAngleOf(ArcOperation $this, float startAngle) {
      $this.setStartAngle(startAngle);
    }

    public static float sweepAngleOf(ArcOperation $this) {
      return $this.getSweepAngle();
    }

    public static void setSweepAngleOf(ArcOperation $this, float sweepAngle) {
      $this.setSweepAngle(sweepAngle);
    }
  }
}
