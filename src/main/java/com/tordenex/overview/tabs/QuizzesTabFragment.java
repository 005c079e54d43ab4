/*
 * Lists the book's quiz entries. A click sends the quiz back as an asset event with code OPEN_QUIZ
 * only when the "canLaunchQuiz" argument is true, and is ignored otherwise.
 */
package com.tordenex.overview.tabs;

import com.tordenex.main.bookshelf.AssetData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The book's quizzes; one is opened through the overview where quizzes may be launched.
 */
public class QuizzesTabFragment extends BookTabFragment {

	public static final int OPEN_QUIZ = 2;

	@Override
	protected List<JSONObject> load() {
		return new ArrayList<JSONObject>(book.getQuizEntries());
	}

	@Override
	protected void onItem(JSONObject item) {
		if (getArguments().getBoolean("canLaunchQuiz")) {
			callback().sendAssetEvent(OPEN_QUIZ, new AssetData(item.toString()));
		}
	}
}
