// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field that edits its value on typed keys and calls its responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private static final ResourceLocation SPRITE = ResourceLocation.withDefaultNamespace("widget/text_field");
    private static final ResourceLocation HIGHLIGHTED = ResourceLocation.withDefaultNamespace("widget/text_field_highlighted");
    private final Font font;
    private String value = "";
    private int maxLength = 32, cursorPos, displayPos;
    private boolean editable = true;
    private int textColor = 0xE0E0E0;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setTextColor(int color) { textColor = color; }
    public String getValue() { return value; }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange();
        }
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange();
    }

    private void onValueChange() {
        cursorPos = Math.min(cursorPos, value.length());
        if (responder != null) responder.accept(value);
    }

    public void insertText(String text) {
        String allowed = text.codePoints().filter(c -> c >= ' ' && c != 127 && c != '§').collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        int room = maxLength - value.length();
        if (room <= 0 || allowed.isEmpty()) return;
        if (allowed.length() > room) allowed = allowed.substring(0, room);
        // Text always goes in at the cursor because this stub has no selection; Minecraft's box
        // first replaces the selected range.
        value = value.substring(0, cursorPos) + allowed + value.substring(cursorPos);
        cursorPos += allowed.length();
        onValueChange();
    }

    private boolean canConsumeInput() { return visible && isFocused() && editable; }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        // True is returned for any character while the box is focused and editable, even one that
        // insertText drops. Minecraft returns false for a character that is not allowed in chat.
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> { if (cursorPos > 0) { value = value.substring(0, cursorPos - 1) + value.substring(cursorPos); cursorPos--; onValueChange(); } }
            case GLFW.GLFW_KEY_DELETE -> { if (cursorPos < value.length()) { value = value.substring(0, cursorPos) + value.substring(cursorPos + 1); onValueChange(); } }
            case GLFW.GLFW_KEY_LEFT -> cursorPos = Math.max(0, cursorPos - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case GLFW.GLFW_KEY_HOME -> cursorPos = 0;
            case GLFW.GLFW_KEY_END -> cursorPos = value.length();
            // Keys other than these six are left unhandled here, while Minecraft's box also
            // handles select-all, copy, cut, paste and word jumps with Ctrl.
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        String shown = value.substring(Math.min(displayPos, value.length()));
        cursorPos = Math.min(value.length(), displayPos + font.plainSubstrByWidth(shown, (int) mouseX - getX() - 4).length());
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blitSprite(isFocused() ? HIGHLIGHTED : SPRITE, getX(), getY(), getWidth(), getHeight());
        int inner = getWidth() - 8;
        displayPos = Math.min(displayPos, cursorPos);
        while (displayPos < cursorPos && font.width(value.substring(displayPos, cursorPos)) > inner) displayPos++;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), inner);
        int textX = getX() + 4, textY = getY() + (getHeight() - 8) / 2;
        graphics.drawString(font, shown, textX, textY, editable ? textColor : 0x707070);
        if (hint != null && value.isEmpty() && !isFocused()) graphics.drawString(font, hint, textX, textY, 0xFF707070);
        // The cursor is drawn on every frame and does not blink, unlike Minecraft's.
        if (isFocused() && editable) {
            int cursorX = textX + font.width(value.substring(displayPos, Math.max(displayPos, cursorPos)));
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
