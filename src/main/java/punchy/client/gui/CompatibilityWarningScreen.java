/*
 * Shows a list of compatibility warnings one at a time in a centred panel whose body text scrolls
 * by wheel, keys or a draggable scrollbar. method_25426 lays out the panel, wraps the current
 * warning into lines and adds the close and OK buttons. Both buttons call method_25419, which
 * moves to the next warning and rebuilds the layout, or calls method_1507 with null after the last
 * one. scrollOffset and maxScroll are shared by the input handlers and the drawing code, and every
 * change to the offset goes through scrollTo, which keeps it between 0 and maxScroll.
 */
package punchy.client.gui;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

import org.lwjgl.glfw.GLFW;

public final class CompatibilityWarningScreen extends class_437 {
	/**
	 * Each constant pairs a translation-key suffix with a mod name; message() passes that name as
	 * the translation's argument, styled with class_124.field_1067.
	 */
	public enum Warning {
		HOLD_MY_ITEMS("hmi", "Hold My Items"),
		LOCOMOTION("locomotion", "Locomotion"),
		MISSING_PACK("missing_pack", "Punchy!");

		private final String key;
		private final String modName;

		Warning(String key, String modName) {
			this.key = key;
			this.modName = modName;
		}

		class_2561 message() {
			return class_2561.method_43469("punchy.compatibility_warning." + this.key, class_2561.method_43470(this.modName).method_27692(class_124.field_1067));
		}
	}

	private final List<Warning> warnings;
	/**
	 * Index into warnings of the warning being shown; method_25419 advances it, and the screen is
	 * replaced once it reaches warnings.size().
	 */
	private int currentWarning;
	private List<class_5481> lines = List.of();
	private int left;
	private int top;
	private int panelWidth;
	private int panelHeight;
	private int textLeft;
	private int textRight;
	private int bodyTop;
	private int bodyBottom;
	private int contentHeight;
	private int scrollOffset;
	private int maxScroll;
	private int scrollbarX;
	private boolean draggingScrollbar;
	private double scrollbarGrabOffset;

	public CompatibilityWarningScreen(List<Warning> warnings) {
		// The missing-pack title key is used whenever the list contains MISSING_PACK, even if
		// other warnings share the screen.
		super(class_2561.method_43471(warnings.contains(Warning.MISSING_PACK) ? "punchy.missing_pack_warning.title" : "punchy.compatibility_warning.title"));
		this.warnings = List.copyOf(warnings);
	}

	@Override
	protected void method_25426() {
		// The margin is a sixteenth of the smaller screen side, clamped to 4..12; a 320x240 screen
		// gives 240/16 = 15, so 12, and the panel width becomes min(420, 320 - 24) = 296.
		int margin = Math.min(12, Math.max(4, Math.min(field_22789, field_22790) / 16));
		this.panelWidth = Math.max(1, Math.min(420, field_22789 - margin * 2));
		// Padding is a sixteenth of the panel width, clamped to 4..16 (296/16 = 18 becomes 16).
		// The wrap width subtracts a further 12 for the 8-pixel scrollbar and its 4-pixel gap.
		int padding = Math.min(16, Math.max(4, this.panelWidth / 16));
		this.lines = field_22793.method_1728(this.warnings.get(this.currentWarning).message(), Math.max(1, this.panelWidth - padding * 2 - 12));
		// Each line takes the font height plus 3; the last line's gap is dropped, so 5 lines at
		// height 9 give 5 * 12 - 3 = 57. The result is never below one font height.
		this.contentHeight = Math.max(field_22793.field_92, this.lines.size() * lineHeight() - 3);
		// The panel reserves 44 pixels above the body and 46 below it, hence 90 plus the text. Its
		// height is capped at the screen height minus the margins, and text that does not fit then
		// scrolls.
		this.panelHeight = Math.max(1, Math.min(field_22790 - margin * 2, 90 + this.contentHeight));
		this.left = (field_22789 - this.panelWidth) / 2;
		this.top = (field_22790 - this.panelHeight) / 2;
		this.textLeft = this.left + padding;
		this.scrollbarX = this.left + this.panelWidth - padding - 8;
		this.textRight = this.scrollbarX - 4;
		this.bodyTop = this.top + 44;
		this.bodyBottom = this.top + this.panelHeight - 46;
		// The old offset is kept but clamped to the new maxScroll, so a relayout that shrinks the
		// content cannot leave the text scrolled past its end.
		this.maxScroll = Math.max(0, this.contentHeight - viewportHeight());
		scrollTo(this.scrollOffset);
		this.draggingScrollbar = false;

		class CloseButton extends class_4185 {
			CloseButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, class_4185.class_7841 createNarration) {
				super(x, y, width, height, message, onPress, createNarration);
			}

			@Override
			protected void method_75752(class_332 graphics, int mouseX, int mouseY, float delta) {
				BedrockUiStyle.drawRawButton(
					graphics,
					CompatibilityWarningScreen.this.field_22793,
					"X",
					method_46426(),
					method_46427(),
					method_46426() + method_25368(),
					method_46427() + method_25364(),
					method_25405(mouseX, mouseY) || method_25370(),
					false,
					false,
					false
				);
			}
		}

		// A 24x24 button 5 pixels in from the panel's top-right corner (29 = 24 + 5).
		CloseButton close = method_37063(new CloseButton(
			this.left + this.panelWidth - 29,
			this.top + 5,
			24,
			24,
			class_2561.method_43471("gui.close"),
			button -> method_25419(),
			Supplier::get
		));
		close.method_47400(class_7919.method_47407(class_2561.method_43471("gui.close")));
		// The OK button is up to 120 pixels wide, at least 24, centred, and placed 38 pixels above
		// the panel bottom, inside the 46 pixels reserved below the body.
		int okWidth = Math.min(120, Math.max(24, this.panelWidth - padding * 2));
		method_37063(new class_4185(this.left + (this.panelWidth - okWidth) / 2, this.top + this.panelHeight - 38, okWidth, 26, class_5244.field_44914, button -> method_25419(), Supplier::get) {
			@Override
			protected void method_75752(class_332 graphics, int mouseX, int mouseY, float delta) {
				BedrockUiStyle.drawButton(graphics, CompatibilityWarningScreen.this.field_22793, this, mouseX, mouseY, false, true, false, false);
			}
		});
	}

	@Override
	public void method_25419() {
		// While warnings remain, the scroll is reset and method_41843 rebuilds the layout and
		// buttons for the next message.
		this.currentWarning++;
		if (this.currentWarning < this.warnings.size()) {
			this.scrollOffset = 0;
			method_41843();
			method_37064(false);
		} else {
			field_22787.method_1507(null);
		}
	}

	private int lineHeight() {
		return field_22793.field_92 + 3;
	}

	private int viewportHeight() {
		return Math.max(1, this.bodyBottom - this.bodyTop);
	}

	private void scrollTo(int offset) {
		this.scrollOffset = Math.max(0, Math.min(this.maxScroll, offset));
	}

	private int thumbHeight() {
		// The thumb height is proportional to how much of the content fits, at least 12 and at
		// most the whole track; a 100-pixel viewport over 250 pixels of content gives 100 * 100 /
		// 250 = 40.
		return Math.min(viewportHeight(), Math.max(12, viewportHeight() * viewportHeight() / this.contentHeight));
	}

	private int thumbTop() {
		// Maps the offset linearly onto the thumb's free travel; with a travel of 60 and an offset
		// of 75 out of 150, the thumb sits 30 below bodyTop. Math.max(1, ...) avoids dividing by
		// zero when nothing scrolls.
		return this.bodyTop + (int) Math.round((viewportHeight() - thumbHeight()) * (double) this.scrollOffset / Math.max(1, this.maxScroll));
	}

	private void dragScrollbar(double mouseY) {
		int travel = viewportHeight() - thumbHeight();
		if (travel > 0) {
			// Inverse of thumbTop: the thumb's wanted top, relative to bodyTop, is scaled by
			// maxScroll / travel, and the result is then clamped.
			scrollTo((int) Math.round((mouseY - this.bodyTop - this.scrollbarGrabOffset) * this.maxScroll / travel));
		}
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
		// The wheel is taken only over the panel body and only when the text scrolls; each unit of
		// scrollDeltaY moves three lines, and a positive delta scrolls up.
		if (this.maxScroll > 0 && mouseX >= this.left && mouseX < this.left + this.panelWidth && mouseY >= this.bodyTop && mouseY < this.bodyBottom) {
			scrollTo(this.scrollOffset - (int) Math.round(scrollDeltaY * lineHeight() * 3d));
			return true;
		}
		return super.method_25401(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
	}

	@Override
	public boolean method_25404(class_11908 event) {
		// Keys are handled here only when the text scrolls; otherwise, and for any other key, the
		// event goes to super.
		if (this.maxScroll <= 0) {
			return super.method_25404(event);
		}
		switch (event.comp_4795()) {
			case GLFW.GLFW_KEY_DOWN -> scrollTo(this.scrollOffset + lineHeight());
			case GLFW.GLFW_KEY_UP -> scrollTo(this.scrollOffset - lineHeight());
			case GLFW.GLFW_KEY_PAGE_UP -> scrollTo(this.scrollOffset - viewportHeight());
			case GLFW.GLFW_KEY_PAGE_DOWN -> scrollTo(this.scrollOffset + viewportHeight());
			case GLFW.GLFW_KEY_HOME -> scrollTo(0);
			case GLFW.GLFW_KEY_END -> scrollTo(this.maxScroll);
			default -> {
				return super.method_25404(event);
			}
		}
		return true;
	}

	@Override
	public boolean method_25402(class_11909 event, boolean doubleClick) {
		// Only a press with button 0 inside the 8-pixel scrollbar column, between bodyTop and
		// bodyBottom, starts a drag.
		if (event.method_74245() == 0
			&& this.maxScroll > 0
			&& event.comp_4798() >= this.scrollbarX
			&& event.comp_4798() < this.scrollbarX + 8
			&& event.comp_4799() >= this.bodyTop
			&& event.comp_4799() < this.bodyBottom) {
			this.draggingScrollbar = true;
			// A press on the thumb keeps the grabbed point under the cursor, while a press on the
			// track grabs the thumb's middle, so the following dragScrollbar call jumps the thumb
			// to the cursor.
			this.scrollbarGrabOffset = event.comp_4799() >= thumbTop() && event.comp_4799() < thumbTop() + thumbHeight() ? event.comp_4799() - thumbTop() : thumbHeight() / 2d;
			dragScrollbar(event.comp_4799());
			return true;
		}
		return super.method_25402(event, doubleClick);
	}

	@Override
	public boolean method_25403(class_11909 event, double dragX, double dragY) {
		if (this.draggingScrollbar && event.method_74245() == 0) {
			dragScrollbar(event.comp_4799());
			return true;
		}
		return super.method_25403(event, dragX, dragY);
	}

	@Override
	public boolean method_25406(class_11909 event) {
		if (this.draggingScrollbar && event.method_74245() == 0) {
			this.draggingScrollbar = false;
			return true;
		}
		return super.method_25406(event);
	}

	@Override
	public class_2561 method_25435() {
		// The narration reads the title, then ". ", then the current warning's message.
		return class_2561.method_43473().method_10852(field_22785).method_27693(". ").method_10852(this.warnings.get(this.currentWarning).message());
	}

	/**
	 * Left empty; method_25394 draws its own backdrop instead.
	 */
	@Override
	public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
		BedrockUiStyle.drawBackdrop(graphics, field_22789, field_22790);
		BedrockUiStyle.drawWindow(graphics, field_22793, "", this.left, this.top, this.left + this.panelWidth, this.top + this.panelHeight);
		// The title is cut to panelWidth - 54 pixels, which keeps it clear of the close button.
		graphics.method_51433(field_22793, field_22793.method_27523(field_22785.getString(), this.panelWidth - 54), this.left + 12, this.top + 11, BedrockUiStyle.INK, false);
		graphics.method_44379(this.textLeft, this.bodyTop, this.textRight, this.bodyBottom);
		int textY = this.bodyTop - this.scrollOffset;
		for (class_5481 line : this.lines) {
			// Only lines lying wholly inside the body are drawn, so a partly scrolled line
			// disappears instead of overlapping the header or the buttons.
			if (textY >= this.bodyTop && textY + field_22793.field_92 <= this.bodyBottom) {
				graphics.method_51430(field_22793, line, this.textLeft, textY, -1, false);
			}
			textY += lineHeight();
		}
		graphics.method_44380();
		if (this.maxScroll > 0) {
			BedrockUiStyle.drawScrollbar(graphics, this.scrollbarX, this.bodyTop, this.bodyBottom, 8, thumbTop(), thumbTop() + thumbHeight(), this.draggingScrollbar);
		}
		// super.method_25394 runs after the panel is drawn, so anything it draws lands on top of
		// it.
		super.method_25394(graphics, mouseX, mouseY, delta);
	}
}
