package ru.bellato.sniper;

/**
 * The story screen: the about screen's window and banner, with the story text.
 */
public class StoryView extends AboutView {

	@Override
	int layout() {
		return R.layout.story;
	}
}
