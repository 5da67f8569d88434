/*
 * Keeps an ordered list of Controllers, the last one on top, with their views in one FrameLayout.
 * push attaches a page and adds its view, show makes the view visible and resumes the page, and
 * remove destroys the page and takes its view out. Covering a page pauses it and hides its view,
 * and removing the top page shows the page beneath. onClose runs when close empties the stack.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A stack of pages ({@link Controller}s) shown inside one view. Only the top page is visible and
 * resumed; pages below it keep their views, hidden and paused.
 */
public class LoginDialogBuilder {
	private FrameLayout view;
	/**
	 * The bottom page is at index 0 and the current page is last. A page appears at most once,
	 * because push runs only after setup empties the list or after showPage finds the page absent.
	 */
	private ArrayList<Controller> stack = new ArrayList<Controller>();

	public LoginDialogBuilder(Context context) {
		view = new FrameLayout(context);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Called when the last page has left the stack.
	 */
	public void onClose(Context context) {
	}

	public View getView() {
		return view;
	}

	public Controller getCurrentController() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	public int getStackSize() {
		return stack.size();
	}

	/**
	 * Makes the page the only one in the stack (a root page).
	 */
	public void setup(Context context, Controller controller, Animation in, Animation out) {
		if (controller == null) {
			return;
		}
		while (!stack.isEmpty()) {
			Controller c = stack.remove(stack.size() - 1);
			// A page that is already in the stack is taken out without being destroyed, then
			// pushed again as the root.
			if (c != controller) {
				remove(context, c);
			}
		}
		push(context, controller, in);
	}

	/**
	 * Pushes the page on top of the current one.
	 */
	public void showPage(Context context, Controller controller, Animation in, Animation out) {
		if (controller == null) {
			return;
		}
		// Does not push the page a second time; the pages above it are destroyed instead.
		if (stack.contains(controller)) {
			bringToFront(context, controller, in);
			return;
		}
		Controller current = getCurrentController();
		if (current != null) {
			// covered is true, so the page also gets cancelRequests; its view stays in the layout,
			// only gone.
			current.pause(context, true);
			View v = current.getContentView();
			if (v != null) {
				if (out != null) {
					v.startAnimation(out);
				}
				v.setVisibility(View.GONE);
			}
		}
		push(context, controller, in);
	}

	/**
	 * Replaces the current page with the given one.
	 */
	public void replaceController(Context context, Controller controller, Animation in, Animation out) {
		if (controller == null) {
			return;
		}
		Controller current = getCurrentController();
		// Example: with [A, B] and C, B is destroyed, then showPage covers A, which is already
		// paused and hidden, and pushes C, giving [A, C].
		if (current != null && current != controller) {
			stack.remove(current);
			remove(context, current);
		}
		showPage(context, controller, in, out);
	}

	/**
	 * Brings an existing page of the class back on top, dropping the pages above it.
	 * 
	 * @return false when the stack holds no page of that class
	 */
	public boolean showExisting(Context context, Class<?> type, Animation in, Animation out) {
		// Searches from the top, so the highest page of that exact class wins; subclasses do not
		// match.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Controller c = stack.get(i);
			if (c.getClass() == type) {
				bringToFront(context, c, in);
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the current page.
	 */
	public void popTo(Context context, Animation in, Animation out) {
		Controller current = getCurrentController();
		if (current != null) {
			close(context, current);
		}
	}

	/**
	 * Removes the page from the stack wherever it is; the page below becomes current.
	 */
	public void close(Context context, Controller controller) {
		int index = stack.indexOf(controller);
		if (index < 0) {
			return;
		}
		// Only removing the top page needs the page below shown; removing a lower page leaves the
		// visible page as it is.
		boolean wasTop = index == stack.size() - 1;
		stack.remove(index);
		remove(context, controller);
		if (stack.isEmpty()) {
			onClose(context);
		} else if (wasTop) {
			show(context, getCurrentController(), null);
		}
	}

	/**
	 * The back key: the current page handles it (by default it closes itself).
	 */
	public void goBack(Context context) {
		Controller current = getCurrentController();
		if (current != null) {
			current.onBackPressed(context);
		}
	}

	/**
	 * Asks the current page to reload its data.
	 */
	public void refresh(Context context, Animation in, Animation out) {
		Controller current = getCurrentController();
		if (current != null) {
			current.refresh();
		}
	}

	/**
	 * Destroys every page without calling onClose.
	 */
	public void destroy(Context context) {
		while (!stack.isEmpty()) {
			remove(context, stack.remove(stack.size() - 1));
		}
	}

	private void push(Context context, Controller controller, Animation in) {
		stack.add(controller);
		View v = controller.attach(context, this);
		// A view that still has another parent is detached first, because addView throws for a
		// child that already has a parent.
		if (v != null && v.getParent() != view) {
			if (v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
			view.addView(v);
		}
		show(context, controller, in);
	}

	private void bringToFront(Context context, Controller controller, Animation in) {
		// Destroys the pages above until the target is on top; callers pass only a page already in
		// the stack.
		while (getCurrentController() != controller) {
			remove(context, stack.remove(stack.size() - 1));
		}
		show(context, controller, in);
	}

	private void show(Context context, Controller controller, Animation in) {
		View v = controller.getContentView();
		if (v != null) {
			v.setVisibility(View.VISIBLE);
			if (in != null) {
				v.startAnimation(in);
			}
		}
		controller.resume(context);
	}

	private void remove(Context context, Controller controller) {
		// Runs before the view is detached, so onDestroy still sees its view in the layout.
		controller.destroy(context);
		View v = controller.getContentView();
		if (v != null && v.getParent() == view) {
			view.removeView(v);
		}
	}
}
