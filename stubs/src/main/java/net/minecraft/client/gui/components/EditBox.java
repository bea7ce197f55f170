// Stand-in for Minecraft's EditBox: a one-line text field; typing appends at the end or replaces a select-all.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true, allSelected;
    private int textColor = 0xFFE0E0E0, textColorUneditable = 0xFF707070;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        // No change listener runs here, unlike Minecraft's EditBox, which notifies its responder
        // on each change.
        allSelected = false;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!visible || !isFocused() || character < ' ' || character == 127 || character == '§') return false;
        String kept = allSelected ? "" : value;
        if (kept.length() < maxLength) setValue(kept + character);
        return true;
    }

    /** Backspace (259) deletes the last character or the selection; Ctrl+A (65 with modifier 2) selects all. */
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        if (key == 65 && (modifiers & 2) != 0) {
            allSelected = true;
        } else if (key == 259) {
            setValue(allSelected || value.isEmpty() ? "" : value.substring(0, value.length() - 1));
        } else {
            // Arrows, Delete, Home, End and clipboard shortcuts are not handled here and return
            // false, while Minecraft's EditBox moves its cursor or edits the text for them.
            return false;
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int x = getX(), y = getY();
        if (bordered) {
            g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + width, y + height, 0xFF000000);
        }
        if (allSelected) g.fill(x, y - 1, x + font.width(value), y + 9, 0xFF0000FF);
        g.drawString(font, value + (isFocused() ? "_" : ""), x, y, active ? textColor : textColorUneditable, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
