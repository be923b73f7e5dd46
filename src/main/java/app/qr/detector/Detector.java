/*
 * Finds a two-dimensional code in a binary image and samples it into a grid of modules. detect()
 * takes four corners from WhiteRectangleDetector, counts black/white transitions along each side,
 * and treats the two sides with the fewest transitions as an L whose shared corner is known; the
 * remaining vertex is the fourth corner. Transition counts from two L corners to that vertex give
 * module counts, which decide whether the code is handled as roughly square or as rectangular.
 * Either path refines the fourth corner by projecting candidate points, then maps the four corners
 * onto a module grid with GridSampler.
 */
package app.qr.detector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;

/**
 * Locates a two-dimensional code in an image and samples its module grid.
 */
public final class Detector {

  private final BitMatrix image;
  private final WhiteRectangleDetector rectangleDetector;

  /**
   * Constructing the rectangle detector can throw NotFoundException, so no Detector is created for
   * an image it rejects.
   */
  public Detector(BitMatrix image) throws NotFoundException {
    this.image = image;
    rectangleDetector = new WhiteRectangleDetector(image);
  }

  // Projects the fourth corner along both adjacent edges and keeps the candidate
  // whose two sides have the most similar number of transitions.
  private ResultPoint findAlignmentCenter(ResultPoint topRight, ResultPoint topLeft, ResultPoint bottomLeft,
                                          ResultPoint bottomRight, int moduleCount) {

          // One module's step is the length of one reference side divided by moduleCount. For example,
          // a side of 100 px with moduleCount 20 gives a 5 px step. The first candidate extends the
          // bottomLeft→bottomRight direction past bottomRight by that step.
          float width = (float) distance(topRight, topLeft) / moduleCount;
          int height = distance(bottomLeft, bottomRight);

          float dx = bottomRight.getX() - bottomLeft.getX();
          float dy = bottomRight.getY() - bottomLeft.getY();
          float velmag = (float) height;

          // If the reference side rounds to 0 px, this division gives infinity or NaN, and
          // isInImage rejects that candidate because those comparisons fail.
          float stepX = dx / velmag;
          float stepY = dy / velmag;

          stepX *= width;
          stepY *= width;

          float x2 = bottomRight.getX() + stepX;
          float y2 = bottomRight.getY() + stepY;

          ResultPoint candidate1 = new ResultPoint(x2, y2);
          // The second candidate steps from bottomRight along the topLeft→bottomRight direction,
          // using the topRight–bottomLeft length divided by moduleCount as its step.
          width = (float) distance(topRight, bottomLeft) / moduleCount;
          height = distance(topLeft, bottomRight);

          dx = bottomRight.getX() - topLeft.getX();
          dy = bottomRight.getY() - topLeft.getY();
          velmag = (float) height;
          stepX = dx / velmag;
          stepY = dy / velmag;

          stepX *= width;
          stepY *= width;

          float x3 = bottomRight.getX() + stepX;
          float y3 = bottomRight.getY() + stepY;

          ResultPoint candidate2 = new ResultPoint(x3, y3);

    // When both candidates lie inside the image, a tie goes to candidate1; when only one does, it
    // is returned without counting; when neither does, null tells the caller to keep its point.
    if (isInImage(candidate1)) {
      if (isInImage(candidate2))
      {
                  int s1 = Math.abs(countTransitionsBetween(bottomLeft, candidate1).getTransitions() -
                          countTransitionsBetween(topLeft, candidate1).getTransitions());
                  int s2 = Math.abs(countTransitionsBetween(bottomLeft, candidate2).getTransitions() -
                          countTransitionsBetween(topLeft, candidate2).getTransitions());
      if (s1 <= s2) {
                      return  candidate1;
                  }
                  return  candidate2;
              }

              return candidate1;
          }

          if (isInImage(candidate2)) {
              return candidate2;
          }

          return null;
  }

  // Same as findAlignmentCenter, for codes whose two sides have different module counts.
  private ResultPoint findAlignmentCenterWithSizes(ResultPoint topRight, ResultPoint topLeft, ResultPoint bottomLeft,
                                          ResultPoint bottomRight, int moduleCountHorizontal, int moduleCountVertical) {

          float width = (float)  distance(topRight, topLeft) / (float)moduleCountHorizontal;
          int height = distance(bottomLeft, bottomRight);

          float dx = bottomRight.getX() - bottomLeft.getX();
          float dy = bottomRight.getY() - bottomLeft.getY();
          float velmag = (float) height;

          float stepX = dx / velmag;
          float stepY = dy / velmag;

          stepX *= width;
          stepY *= width;

          float x2 = bottomRight.getX() + stepX;
          float y2 = bottomRight.getY() + stepY;

          ResultPoint candidate1 = new ResultPoint(x2, y2);
          width = (float)  distance(topRight, bottomLeft) / (float)moduleCountVertical;
          height = distance(topLeft, bottomRight);

          dx = bottomRight.getX() - topLeft.getX();
          dy = bottomRight.getY() - topLeft.getY();
          velmag = (float)height;
          stepX = dx / velmag;
          stepY = dy / velmag;

          stepX *= width;
          stepY *= width;

          float x3 = bottomRight.getX() + stepX;
          float y3 = bottomRight.getY() + stepY;

          ResultPoint candidate2 = new ResultPoint(x3, y3);

          if (isInImage(candidate1)) {
              if (isInImage(candidate2))
              {
                  // Each side is scored by how far its transition count is from the expected
                  // module count, and the lower sum wins; for example, expecting 20 and 30 with
                  // counts 19 and 31 scores 1 + 1 = 2.
                  int s1 = Math.abs(moduleCountHorizontal - countTransitionsBetween(bottomLeft, candidate1).getTransitions()) +
                          Math.abs(moduleCountVertical - countTransitionsBetween(topLeft, candidate1).getTransitions());
                  int s2 = Math.abs(moduleCountHorizontal - countTransitionsBetween(bottomLeft, candidate2).getTransitions()) +
                          Math.abs(moduleCountVertical - countTransitionsBetween(topLeft, candidate2).getTransitions());
                  if (s1 <= s2) {
                      return  candidate1;
                  }
                  return  candidate2;
              }

              return candidate1;
          }

          if (isInImage(candidate2)) {
              return candidate2;
          }

          return null;
      }

  /**
   * Euclidean distance rounded to the nearest whole pixel.
   */
  private static int distance(ResultPoint a, ResultPoint b) {
    return MathUtils.round(ResultPoint.distance(a, b));
  }

  /**
   * Adds one to the point's tally, starting at 1 for a point not yet present.
   */
  private static void incrementCount(Map<ResultPoint,Integer> table, ResultPoint key) {
    Integer values = table.get(key);
    table.put(key, values == null ? 1 : values + 1);
  }

  private boolean isInImage(ResultPoint v) {
    return v.getX() >= 0.0f && v.getX() < image.getWidth() && v.getY() > 0.0f && v.getY() < image.getHeight();
  }

  private static BitMatrix sampleGrid(BitMatrix image,
                                      ResultPoint topLeft,
                                      ResultPoint topRight,
                                      ResultPoint bottomLeft,
                                      ResultPoint bottomRight,
                                      int dimensionX,
                                      int dimensionY) throws NotFoundException {

    GridSampler sampler = GridSampler.getInstance();


      // The destination corners are module centers, hence the 0.5 offsets. By parameter name,
      // topLeft maps to (0.5, 0.5), bottomRight to (dimensionX - 0.5, 0.5), bottomLeft to the far
      // corner and topRight to (0.5, dimensionY - 0.5); the result has dimensionX columns and
      // dimensionY rows.
      return sampler.sampleGrid(image, dimensionX, dimensionY,
              0.5f, 0.5f,
              dimensionX - 0.5f, 0.5f,
              dimensionX - 0.5f, dimensionY - 0.5f,
              0.5f, dimensionY - 0.5f,
              topLeft.getX(),topLeft.getY(),
              bottomRight.getX(),bottomRight.getY(),
              bottomLeft.getX(),bottomLeft.getY(),
              topRight.getX(),topRight.getY());
  }

  // Walks the line between two points and counts the changes between black and white.
  private Edge countTransitionsBetween(ResultPoint from, ResultPoint to) {
    // Bresenham line walk over truncated pixel coordinates; swapping axes for steep lines makes x
    // run along the longer axis, so each step moves one pixel on it and y moves only when the
    // accumulated error turns positive.
    int fromX = (int) from.getX();
    int fromY = (int) from.getY();
    int toX = (int) to.getX();
    int toY = (int) to.getY();
    boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
    if (steep) {
      int temp = fromX;
      fromX = fromY;
      fromY = temp;
      temp = toX;
      toX = toY;
      toY = temp;
    }

    int dx = Math.abs(toX - fromX);
    int dy = Math.abs(toY - fromY);
    // Starting the error at -dx/2 centers the rounding: with dx 10 and dy 3, y first advances
    // after the second pixel and then after every three or four more.
    int error = -dx / 2;
    int ystep = fromY < toY ? 1 : -1;
    int xstep = fromX < toX ? 1 : -1;
    int transitions = 0;
    // The start pixel sets the initial color, so only changes along the line count; a uniform line
    // gives 0, and one crossing a single black bar on white gives 2.
    boolean inBlack = image.get(steep ? fromY : fromX, steep ? fromX : fromY);
    // The loop stops before sampling the end pixel, and a zero-length line returns 0.
    for (int x = fromX, y = fromY; x != toX; x += xstep) {
      boolean isBlack = image.get(steep ? y : x, steep ? x : y);
      if (isBlack != inBlack) {
        transitions++;
        inBlack = isBlack;
      }
      error += dy;
      if (error > 0) {
        // Stops early if y has already reached its target while the error still calls for another
        // step.
        if (y == toY) {
          break;
        }
        y += ystep;
        error -= dx;
      }
    }
    return new Edge(from, to, transitions);
  }

  public DetectorResult detect() throws NotFoundException {

    // WhiteRectangleDetector can throw NotFoundException here; the side list below pairs its four
    // vertices as A-B, A-C, B-D and C-D.
    ResultPoint[] vertices = rectangleDetector.detect();
    ResultPoint pointA = vertices[0];
    ResultPoint pointB = vertices[1];
    ResultPoint pointC = vertices[2];
    ResultPoint pointD = vertices[3];


    List<Edge> transitions = new ArrayList<>(4);
    transitions.add(countTransitionsBetween(pointA, pointB));
    transitions.add(countTransitionsBetween(pointA, pointC));
    transitions.add(countTransitionsBetween(pointB, pointD));
    transitions.add(countTransitionsBetween(pointC, pointD));
    // Ascending by transition count; Collections.sort is stable, so on a tie the side listed
    // earlier comes first.
    Collections.sort(transitions, new EdgeComparator());

    Edge lSideOne = transitions.get(0);
    Edge lSideTwo = transitions.get(1);


    // The corner shared by the two sides with the fewest transitions is counted twice.
    Map<ResultPoint, Integer> pointCount = new HashMap<>();
    incrementCount(pointCount, lSideOne.getFrom());
    incrementCount(pointCount, lSideOne.to);
    incrementCount(pointCount, lSideTwo.getFrom());
    incrementCount(pointCount, lSideTwo.to);

    ResultPoint maybeTopLeft = null;
    ResultPoint bottomLeft = null;
    ResultPoint maybeBottomRight = null;
    // Adjacent low sides give three keys: one counted twice and two counted once. HashMap order is
    // arbitrary, so which once-counted point lands in which variable is arbitrary, and orderBestPatterns
    // settles it afterwards.
    for (Map.Entry<ResultPoint, Integer> entry : pointCount.entrySet()) {
      ResultPoint item = entry.getKey();
      if (entry.getValue() == 2) {
        bottomLeft = item;
      } else {
        if (maybeTopLeft == null) {
          maybeTopLeft = item;
        } else {
          maybeBottomRight = item;
        }
      }
    }

    // If the two lowest sides are opposite rather than adjacent, all four points are counted once,
    // no point reaches 2, and detection fails here.
    if (maybeTopLeft == null || bottomLeft == null || maybeBottomRight == null) {
      throw NotFoundException.getNotFoundInstance();
    }


    ResultPoint[] corners = { maybeTopLeft, bottomLeft, maybeBottomRight };
    // orderBestPatterns rearranges the array in place, and the fixed indices read below depend on the
    // order it leaves.
    ResultPoint.orderBestPatterns(corners);

    // Index 1 holds the point orderBestPatterns treats as the corner between the other two;
    // indices 0 and 2 are its neighbors in the order it chooses.
    ResultPoint bottomRight = corners[0];
    ResultPoint topLeft = corners[1];
    ResultPoint topRight = corners[2];

    ResultPoint rightPoint;
    // The fourth corner is the one vertex that is not an end of either low side, so it is absent
    // from pointCount.
    if (!pointCount.containsKey(pointA)) {
      rightPoint = pointA;
    } else if (!pointCount.containsKey(pointB)) {
      rightPoint = pointB;
    } else if (!pointCount.containsKey(pointC)) {
      rightPoint = pointC;
    } else {
      rightPoint = pointD;
    }


    // Transitions along each side to the fourth corner are rounded up to even and then 2 is added
    // to get a module count; for example, 17 transitions become 18 and a count of 20.
    int dimensionTop = countTransitionsBetween(topRight, rightPoint).getTransitions();
    int dimensionRight = countTransitionsBetween(bottomRight, rightPoint).getTransitions();
    if ((dimensionTop & 1) == 1) {
      dimensionTop++;
    }
    if ((dimensionRight & 1) == 1) {
      dimensionRight++;
    }

    int moduleCountTop = dimensionTop+2;
    int moduleCountRight = dimensionRight+2;

          // The square path is taken when each count is less than 7/4 of the other; for example,
          // 20 and 30 give 80 < 210 and 120 < 140, so square, while 12 and 24 fail 96 < 84, so
          // rectangular.
          if (moduleCountTop * 4 < moduleCountRight * 7 && moduleCountRight * 4 < moduleCountTop * 7)
          {

              int dimension;

              // The candidates are projected beyond rightPoint, which fills the method's
              // bottomRight parameter; the smaller module count sets the step length.
              ResultPoint corrected = findAlignmentCenter(topLeft, bottomRight, topRight,
                      rightPoint, Math.min(moduleCountRight, moduleCountTop));
              if (corrected != null) rightPoint = corrected;

              // The dimension is the larger recount plus 1, rounded up to even: a maximum of 17
              // gives 18, and 18 gives 19 and then 20.
              dimension = Math.max(countTransitionsBetween(topRight, rightPoint).getTransitions(),
                      countTransitionsBetween(bottomRight, rightPoint).getTransitions()) + 1;

              if ((dimension & 1) == 1) dimension++;

              BitMatrix bits = sampleGrid(image, topRight,  topLeft, bottomRight, rightPoint, dimension, dimension);

              return new DetectorResult(bits, new ResultPoint[] { topRight,  topLeft, bottomRight, rightPoint});
          }

      // Rectangular path: each side keeps its own module count for the projection, and the
      // recounted transitions, rounded up to even, become the grid's width and height without the
      // +2 used above.
      ResultPoint corrected = findAlignmentCenterWithSizes(topLeft, bottomRight, topRight,
              rightPoint, moduleCountTop, moduleCountRight);
      if (corrected != null) rightPoint = corrected;

      dimensionTop = countTransitionsBetween(topRight, rightPoint).getTransitions();
      dimensionRight = countTransitionsBetween(bottomRight, rightPoint).getTransitions();

      if ((dimensionTop & 1) == 1) dimensionTop++;
      if ((dimensionRight & 1) == 1) dimensionRight++;

      BitMatrix bits = sampleGrid(image, topRight, topLeft, bottomRight, rightPoint, dimensionTop, dimensionRight);

      return new DetectorResult(bits, new ResultPoint[] { topRight, topLeft, bottomRight, rightPoint});


  }

  /**
   * One side of the rectangle and the number of color changes found along it.
   */
  private static final class Edge {
    private final ResultPoint from;
    private final ResultPoint to;
    private final int transitions;
    private Edge(ResultPoint from, ResultPoint to, int transitions) {
      this.from = from;
      this.to = to;
      this.transitions = transitions;
    }

    ResultPoint getFrom() {
      return from;
    }

    ResultPoint getTo() {
      return to;
    }

    int getTransitions() {
      return transitions;
    }

    @Override
    public String toString() {
      return from + "/" + to + '/' + transitions;
    }
  }

  private static final class EdgeComparator implements Serializable, Comparator<Edge> {
    @Override
    public int compare(Edge a, Edge b) {
      // Transition counts are non-negative and bounded by line length, so this subtraction cannot
      // overflow.
      return a.getTransitions() - b.getTransitions();
    }
  }

}
