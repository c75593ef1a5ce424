/*
 * Holds the 9 by 9 board as one byte per cell (0 empty, otherwise a color number) plus a count of
 * free cells, and runs the game logic on it. Callers change the board directly through
 * insertAtRandomPosition, moveTo and clearPosition, while findPath and checkResult start an
 * AsyncTask whose result reaches the GameListener on the UI thread. Only one task runs at a time:
 * both calls do nothing while mTask is set, and each task clears it in onPostExecute. The fragment
 * retains its instance and saves the board in its state bundle, so a game survives activity
 * recreation.
 */
package de.valrilor.gofor5;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Model for the game, contains the logic.
 */
public class GameModel extends Fragment {
  final static int NUM_ROWS = 9;
  final static int NUM_COLS = 9;
  final static String TAG = "Go for 5 Model";
  final static int NEW_ITEMS_PER_ROUND = 3;
  private static GameModel mGameModel;

  private final static String BOARD_DATA = "board_data";

  private Random rnd;
  /**
   * Row-major cells, index = row * NUM_COLS + column, as drawn in the table above CheckResultTask.
   */
  private byte[] mBoardData;
  /**
   * Must equal the number of zero cells, because insertAtRandomPosition chooses among that many
   * free cells.
   */
  private int mNumberOfFreePositions;

  private AsyncTask mTask;
  /**
   * Weak, so the model does not keep the listener alive; onDetach drops it completely.
   */
  private WeakReference<GameListener> mListener;

  /**
   * Working storage for PathfinderTask, allocated once for all 81 cells and reused by each search,
   * so the path array handed to onPathFound is overwritten by the next search.
   */
  private SparseBooleanArray pathfinderFreePositions;
  private int[] pathfinderPositions;
  private int[] pathfinderDistances;
  private int[] pathfinderPredecessorIndices;
  private int[] pathfinderPath;

  /**
   * Game model is a singleton!
   */
  public GameModel() {
    super();
    final int len = NUM_COLS * NUM_ROWS;
    mBoardData = new byte[len];

    pathfinderFreePositions = new SparseBooleanArray(len);
    pathfinderPath = new int[len];
    pathfinderPositions = new int[len];
    pathfinderDistances = new int[len];
    pathfinderPredecessorIndices = new int[len];

  }

  static GameModel getInstance() {
    if (mGameModel == null) {
      mGameModel = new GameModel();
    }
    return mGameModel;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps this fragment, with its board and any running task, across configuration changes of
    // the hosting activity.
    setRetainInstance(true);

    rnd = new Random(System.currentTimeMillis());
  }

  void registerAsCallback(GameListener listener) {
    mListener = new WeakReference<>(listener);
  }

  /**
   * Initialises the game by clearing all data
   */
  void startNewGame() {
    // A running search or check would report against the old board, so it is cancelled first.
    if (mTask != null) {
      mTask.cancel(true);
      mTask = null;
    }
    mNumberOfFreePositions = mBoardData.length;

    for (int i = 0; i < mNumberOfFreePositions; i++) {
      mBoardData[i] = 0;
    }
  }

  /**
   * Insert a new colored ball at a random position
   *
   * @return -1 If the board is full and no position could be found, the index where the ball was inserted otherwise
   */
  int insertAtRandomPosition(byte colorNumber) {
    int newPosition = -5;
    if (mNumberOfFreePositions == 0) {
      // no free positions left
      return -1;
    }
    // Picks the n-th free cell, with n uniform over the free cells: with 3 free cells and
    // randomIndex 1, the loop skips the first empty cell, counts down to 0 and fills the second
    // empty cell.
    int randomIndex = rnd.nextInt(mNumberOfFreePositions);

    for (int i = 0; i < NUM_COLS * NUM_ROWS; i++) {
      // skip over all balls
      if (mBoardData[i] == 0) {
        if (randomIndex == 0) {
          newPosition = i;
          mNumberOfFreePositions--;
          mBoardData[newPosition] = colorNumber;
          return newPosition;
        }
        randomIndex--;
      }
    }

    return newPosition;
  }

  int getNumberOfFreePositions() {
    return mNumberOfFreePositions;
  }

  @NonNull
  byte[] getBoardData() {
    return mBoardData;
  }

  /**
   * Adopts the given array itself and recounts its empty cells, so the free count matches restored
   * data.
   */
  void setBoardData(@NonNull final byte[] boardData) {
    mBoardData = boardData;
    // update number of free positions
    mNumberOfFreePositions = 0;
    for (byte check : mBoardData) {
      if (check == 0) {
        mNumberOfFreePositions++;
      }
    }
  }

  void findPath(int start, int end) {
    if (mTask == null) {
      PathfinderTask task = new PathfinderTask();
      task.execute(start, end);
      mTask = task;
    }
  }

  /**
   * Leaves the free count unchanged, since one cell is emptied and one filled; this holds only if
   * endPosition was empty.
   */
  void moveTo(int startPosition, int endPosition) {
    mBoardData[endPosition] = mBoardData[startPosition];
    mBoardData[startPosition] = 0;
  }

  void checkResult(int position) {
    if (mTask == null) {
      CheckResultTask task = new CheckResultTask();
      mTask = task;
      task.execute(position);
    }
  }

  /**
   * Increments the free count unconditionally, so it must be called only for an occupied cell.
   */
  void clearPosition(int position) {
    mNumberOfFreePositions++;
    mBoardData[position] = 0;
  }

  boolean isPositionFree(int position) {
    return mBoardData[position] == 0;
  }

  int getColorIndexForPosition(int position) {
    return mBoardData[position];
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mTask != null) {
      // Lets a running background step finish instead of interrupting it; a cancelled AsyncTask
      // gets onCancelled instead of onPostExecute, so the listener is not called.
      mTask.cancel(false);
      mTask = null;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Only the board is saved; onActivityCreated rebuilds the free count from it through
    // setBoardData.
    outState.putByteArray(BOARD_DATA, mBoardData);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs for this viewless fragment too; the Bundle is null when no state was saved, and only
    // the board array is restored.
    byte[] boardData = savedInstanceState == null ? null : savedInstanceState.getByteArray(BOARD_DATA);
    if (boardData != null) {
      setBoardData(boardData);
    }
  }

  /**
   * Table:
   * 0  1  2  3  4  5  6  7  8
   * 9 10 11 12 13 14 15 16 17
   * 18 19 20 21 22 23 24 25 26
   * 27 28 29 30 31 32 33 34 35
   * 36 37 38 39 40 41 42 43 44
   * 45 46 47 48 49 50 51 52 53
   * 54 55 56 57 58 59 60 61 62
   * 63 64 65 66 67 68 69 70 71
   * 72 73 74 75 76 77 78 79 80
   */
  private class CheckResultTask extends AsyncTask<Integer, Void, int[]> {
    private int target;

    @Override
    protected int[] doInBackground(Integer[] params) {
      target = params[0];
      ArrayList<Integer> completedRowsPositions = new ArrayList<>();

      int result = checkForCompletedRows(completedRowsPositions);

      // The result holds the target, the score, then the cells to clear. A horizontal run of five
      // at cells 19 to 23 with target 20 gives [20, 15, 19, 21, 22, 23, 20].
      int size = completedRowsPositions.size() + 2;
      int[] retValues = new int[size];
      retValues[0] = target;
      retValues[1] = result;
      if (size > 2) {
        // The body is empty because the update clause copies each list entry after the two leading
        // values.
        for (int i = 0; i < size - 2; retValues[2 + i] = completedRowsPositions.get(i++)) {
        }
      }
      return retValues;
    }

    @Override
    protected void onPostExecute(int[] resultData) {
      mTask = null;
      if (mListener != null && mListener.get() != null) {
        mListener.get().onMoveEvaluated(resultData);
      }
    }

    /**
     * Scans the target's row, column and both diagonals in turn, looking in each for the first run
     * of five or more cells of the target's color. Each such run adds its points and all its cells
     * except the target's own. The total score is returned and is 0 if no line scored.
     */
    private int checkForCompletedRows(ArrayList<Integer> completedRowsPositions) {
      final int colorIndex = mBoardData[target];
      int summe = 0;
      final int zeile = target / NUM_COLS;
      final int spalte = target % NUM_COLS;
      int i, k;
      int serienStart = 0;
      int serienEnde = 0;
      boolean serie = false;

      // Zeile
      int zeilenStart = zeile * NUM_COLS;
      for (k = 0; k < NUM_COLS; k++) {
        if (mBoardData[zeilenStart + k] == colorIndex) {
          if (!serie) {
            serie = true;
            serienStart = k;
          }
        } else {
          if (serie) {
            // A run just ended: five or more stops the scan with serienEnde as its exclusive end,
            // and a shorter run is dropped.
            if ((k - serienStart) >= 5) {
              serienEnde = k;
              break;
            } else
              serie = false;
          } else {
            // With no run in progress past index 5, at most three cells remain in the line, too
            // few for five.
            if (k > 5) {
              break;
            }
          }
        }
      }
      // A run still open at the end of the loop reaches the line's last cell. serienEnde 0 means
      // no long run was closed inside the loop.
      if (serie && serienEnde == 0)
        serienEnde = NUM_COLS;
      if ((serienEnde - serienStart) >= 5) {
        summe += punkte(serienEnde - serienStart);
        for (int j = serienStart; j < serienEnde; j++) {
          if (j != spalte) {
            completedRowsPositions.add(zeilenStart + j);
          }
        }
      }

      // Spalte
      serienStart = 0;
      serienEnde = 0;
      serie = false;

      for (i = 0; i < NUM_ROWS; i++) // Spalte
      {
        if (mBoardData[i * NUM_COLS + spalte] == colorIndex) {
          if (!serie) {
            serie = true;
            serienStart = i;
          }
        } else {
          if (serie) {
            if ((i - serienStart) >= 5) {
              serienEnde = i;
              break;
            } else
              serie = false;
          } else {
            if (i > 5) {
              break;
            }
          }
        }
      }
      if (serie && serienEnde == 0)
        serienEnde = NUM_ROWS;
      if ((serienEnde - serienStart) >= 5) {
        summe += punkte(serienEnde - serienStart);
        for (int j = serienStart; j < serienEnde; j++) {
          if (j != zeile) {
            completedRowsPositions.add(j * NUM_COLS + spalte);
          }
        }
      }

      // Diagonale, von spalten nr>zeilennr
      serienStart = 0;
      serienEnde = 0;
      serie = false;
      // Cells whose column minus row equals this offset lie at i * NUM_COLS + i + offset. For
      // target 13 (row 1, column 4) the offset is 3 and i runs 0 to 5, covering cells 3, 13, 23,
      // 33, 43, 53.
      int abweichung = spalte - zeile;
      for (i = (abweichung > 0 ? 0 : -abweichung); i < (NUM_ROWS - (abweichung > 0 ? abweichung : 0)); i++) {
        if (mBoardData[i * NUM_COLS + i + abweichung] == colorIndex) {
          if (!serie) {
            serie = true;
            serienStart = i;
          }
        } else {
          if (serie) {
            if ((i - serienStart) >= 5) {
              serienEnde = i;
              break;
            } else
              serie = false;
          } else {
            if (i > 5) {
              break;
            }
          }
        }
      }
      if (serie && serienEnde == 0)
        serienEnde = NUM_ROWS - (abweichung > 0 ? abweichung : 0);
      if ((serienEnde - serienStart) >= 5) {
        summe += punkte(serienEnde - serienStart);
        for (int j = serienStart; j < serienEnde; j++) {
          if (j != zeile) {
            completedRowsPositions.add(j * NUM_COLS + j + abweichung);
          }
        }

      }

      // Diagonale, von spalten nr<zeilennr
      serienStart = 0;
      serienEnde = 0;
      serie = false;
      // Cells whose row plus column equals this sum lie at i * NUM_COLS + sum - i, with i clamped
      // so the column stays within 0 to 8. For target 13 the sum is 5 and i runs 0 to 5, giving
      // cells 5, 13, 21, 29, 37, 45.
      int zeilePlusSpalte = zeile + spalte;
      for (i = Math.max(zeilePlusSpalte - 8, 0); i < Math.min(NUM_ROWS, zeilePlusSpalte + 1); i++) {
        if (mBoardData[i * NUM_COLS + zeilePlusSpalte - i] == colorIndex) {
          if (!serie) {
            serie = true;
            serienStart = i;
          }
        } else {
          if (serie) {
            if ((i - serienStart) >= 5) {
              serienEnde = i;
              break;
            } else
              serie = false;
          } else {
            if (i > 5) {
              break;
            }
          }
        }
      }
      if (serie && serienEnde == 0)
        serienEnde = Math.min(NUM_ROWS, zeile + spalte + 1);
      if ((serienEnde - serienStart) >= 5) {
        summe += punkte(serienEnde - serienStart);
        for (int j = serienStart; j < serienEnde; j++) {
          if (j != zeile) {
            completedRowsPositions.add(j * NUM_COLS + zeilePlusSpalte - j);
          }
        }
      }

      // Added once here rather than per line, so a ball that completes two lines is listed only
      // once.
      if (summe > 0) {
        completedRowsPositions.add(target);
      }
      return summe;
    }

    /**
     * The points per ball rise with run length. Five or six balls score 3 each (5 gives 15), seven
     * or eight score 5 each (7 gives 35), and nine score 7 each (63).
     */
    private int punkte(int anzahlKugeln) {
      if (anzahlKugeln > 8) {
        return anzahlKugeln * 7;
      } else if (anzahlKugeln > 6) {
        return anzahlKugeln * 5;
      } else {
        return anzahlKugeln * 3;
      }
    }

  }

  private class PathfinderTask extends AsyncTask<Integer, Void, Boolean> {
    private int startPosition, endPosition;
    /**
     * Number of graph nodes: slot 0 for the start cell plus one for each free cell in the
     * snapshot.
     */
    private int currentLength;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Runs on the UI thread before doInBackground, so the snapshot shows the board as it was
      // when findPath was called.
      pathfinderFreePositions.clear();
      final int len = mBoardData.length;
      for (int i = 0; i < len; i++) {
        if (mBoardData[i] == 0) {
          pathfinderFreePositions.append(i, true);
        }
      }
      currentLength = pathfinderFreePositions.size() + 1;
    }

    @Override
    protected Boolean doInBackground(Integer[] params) {

      startPosition = params[0];
      endPosition = params[1];

      return getPath();
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean pathFound) {
      mTask = null;
      if (mListener != null && mListener.get() != null) {
        // Passes the shared pathfinderPath array on success, and null when the end cannot be
        // reached.
        mListener.get().onPathFound(pathFound ? pathfinderPath : null);
      }
    }

    /**
     * Fill pathfinderPath[] by running Dijkstra algorithm
     */
    private boolean getPath() {
      boolean pathFound = false;
      int indexMinDistance = 0;

      Arrays.fill(pathfinderDistances, -1);
      Arrays.fill(pathfinderPredecessorIndices, -1);

      for (int i = 1; i < currentLength; i++) {
        int position = pathfinderFreePositions.keyAt(i - 1);
        pathfinderPositions[i] = position;
      }
      pathfinderPositions[0] = startPosition;
      pathfinderDistances[0] = 0;

      while (pathfinderFreePositions.size() > 0) {
        // -1 means no unvisited node has a known distance, so the end is unreachable.
        if (indexMinDistance == -1) {
          return false;
        }

        // vertex with minimal distance
        final int checkPosition = pathfinderPositions[indexMinDistance];

        // remove from free positions list to avoid going through this vertex again
        pathfinderFreePositions.delete(checkPosition);

        // The end is taken only once it is the closest unvisited node, so its distance is final
        // here.
        if (checkPosition == endPosition) {
          pathFound = true;
          break;
        }

        // linkes Nachbarfeld
        int zeile = checkPosition / NUM_COLS;
        int spalte = checkPosition % NUM_COLS;

        if (spalte > 0) {
          final int nextPosition = checkPosition - 1;
          if (pathfinderFreePositions.get(nextPosition, false)) // nur freie Felder
          {
            updateDistance(indexMinDistance, nextPosition);
          }
        }
        // rechtes Nachbarfeld
        if (spalte < NUM_COLS - 1) {
          final int nextPosition = checkPosition + 1;
          if (pathfinderFreePositions.get(nextPosition, false)) // nur freie Felder
          {
            updateDistance(indexMinDistance, nextPosition);
          }
        }
        // oberes Nachbarfeld
        if (zeile > 0) {
          final int nextPosition = ((zeile - 1) * NUM_COLS) + spalte;
          if (pathfinderFreePositions.get(nextPosition, false)) // nur freie Felder
          {
            updateDistance(indexMinDistance, nextPosition);
          }
        }
        // unteres Nachbarfeld
        if (zeile < NUM_ROWS - 1) {
          final int nextPosition = ((zeile + 1) * NUM_COLS) + spalte;
          if (pathfinderFreePositions.get(nextPosition, false)) // nur freie Felder
          {
            updateDistance(indexMinDistance, nextPosition);
          }
        }
        // next vertex to go through
        indexMinDistance = findIndexForMinDistance();
      }
      if (pathFound) {
        int k = 0;
        // fill in end position at the beginning
        pathfinderPath[k] = endPosition;
        // indexMinDistance still points at the end's node, so the walk follows predecessors back
        // to index 0, whose predecessor is -1. The path is stored end first: start 0 and end 2,
        // with cell 1 free, give [2, 1, 0, -1].
        int predecessorIndex = pathfinderPredecessorIndices[indexMinDistance];
        while (predecessorIndex >= 0) {
          pathfinderPath[++k] = pathfinderPositions[predecessorIndex];
          predecessorIndex = pathfinderPredecessorIndices[predecessorIndex];
        }
        // mark end of array if possible
        if (k < pathfinderPath.length - 1) {
          pathfinderPath[++k] = -1;
        }
      }
      return pathFound;
    }


    /**
     * Linear scan for the unvisited node with the smallest known distance; strict less-than keeps
     * the lowest index on ties. Returns -1 when no such node exists.
     */
    private int findIndexForMinDistance() {
      int iMinInd = -1;
      if (pathfinderFreePositions.size() > 0) {
        int minDistance = -1;
        for (int i = 0; i < currentLength; i++) {
          final int distToCheck = pathfinderDistances[i];
          if (pathfinderFreePositions.get(pathfinderPositions[i], false) && ((minDistance == -1 && distToCheck > -1) || (distToCheck != -1 && distToCheck < minDistance))) {
            iMinInd = i;
            minDistance = distToCheck;
          }
        }
        if (minDistance <= -1) {
          iMinInd = -1;
        }
      }

      return iMinInd;
    }

    /**
     * nextPosition is still in the free set, so the search always finds it among the snapshot
     * positions. The node then takes the current distance plus one, with the current node as
     * predecessor, if it was unreached or this route is shorter.
     */
    private void updateDistance(int indexMinDistance, int nextPosition) {
      int indexForNextPosition = -1;
      for (int i = 0; i < currentLength; i++) {
        if (pathfinderPositions[i] == nextPosition) {
          indexForNextPosition = i;
          break;
        }
      }
      int alternativAbstand = pathfinderDistances[indexMinDistance] + 1;
      int distance = pathfinderDistances[indexForNextPosition];
      if (distance == -1 || alternativAbstand < distance) {
        pathfinderDistances[indexForNextPosition] = alternativAbstand;
        pathfinderPredecessorIndices[indexForNextPosition] = indexMinDistance;
      }
    }
  }

  /**
   * Called on the UI thread from the tasks' onPostExecute.
   */
  interface GameListener {
    void onMoveEvaluated(int[] results);

    void onPathFound(int[] path);
  }
}
