// Stand-in for AndLib's FontManager: only the type is named (IBaseActivity.getFontManager).
package com.v2soft.AndLib.ui.fonts;

public class FontManager {
}
