/*
 * Keeps an ordered list of key strings added through AddKeyDown or the one-argument constructor.
 */
package qualavex.btcontroller;

import java.util.ArrayList;

public class Pointer
{
  private ArrayList<String> lKeyCharList = new ArrayList<String>();
  
  public Pointer()
  {
    
  }

  public Pointer(String sKeyCharacter)
  {
    AddKeyDown(sKeyCharacter);
  }
  
  public void AddKeyDown(String sKeyCharacter)
  {
    lKeyCharList.add(sKeyCharacter);
  }
  
  /**
   * Out-of-range positions give an empty string instead of throwing.
   */
  public String GetKeyDown(int iPosition)
  {
    if (iPosition<lKeyCharList.size())
    {
      return lKeyCharList.get(iPosition);
    }else
    {
      return "";
    }
  }
  
  public int GetSize()
  {
    return lKeyCharList.size();
  }
  
  /**
   * Removal shifts later entries down one place, so saved positions past it go stale.
   */
  public void ClearKeyDown(int iPosition)
  {
    if (iPosition<lKeyCharList.size())
    {
      lKeyCharList.remove(iPosition);
    }
  }
}
