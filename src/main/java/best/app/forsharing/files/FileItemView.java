/*
 * Contract for a row that shows one FsEntry with a check state it can read and set.
 */
package best.app.forsharing.files;

import it.medieval.fs.core.FsEntry;

public interface FileItemView
{
  public void bind(FsEntry entry, Boolean isChecked);

  public void setSelectable(boolean state);

  public boolean getCheckState();

  public void setCheckState(boolean checked);
}
