/*
 * View contract the presenter drives: showing a cursor, progress states, counts, dialog dismissal
 * and check state.
 */
package app.category.ui;

import app.base.Attachable;
import app.media2.MediaCursor;

interface FilesView extends Attachable<FilesPresenter> {
  void showCursor(MediaCursor cursor);

  void showProgress(int status, String text);

  void showCounts(int items, int total);

  void dismissDialog();

  void setChecked(boolean value);
}
