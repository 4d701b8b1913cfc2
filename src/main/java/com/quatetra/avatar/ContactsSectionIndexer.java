package com.quatetra.avatar;

import android.widget.SectionIndexer;

import java.util.Arrays;

/**
 * Sections from the contacts provider's index titles and per-section counts. The profile header,
 * when set, is a first section of one row at position 0, and every other section moves down one.
 */
public class ContactsSectionIndexer implements SectionIndexer {

	String[] mSections;
	int[] mPositions;

	public ContactsSectionIndexer(String[] sections, int[] counts) {
		mSections = sections;
		mPositions = new int[counts.length];
		int position = 0;
		for (int i = 0; i < counts.length; i++) {
			mPositions[i] = position;
			position += counts[i];
		}
	}

	public void setProfileHeader(String header) {
		String[] sections = new String[mSections.length + 1];
		int[] positions = new int[mPositions.length + 1];
		sections[0] = header;
		positions[0] = 0;
		for (int i = 0; i < mPositions.length; i++) {
			sections[i + 1] = mSections[i];
			positions[i + 1] = mPositions[i] + 1;
		}
		mSections = sections;
		mPositions = positions;
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public int getPositionForSection(int section) {
		return mPositions[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		int index = Arrays.binarySearch(mPositions, position);
		// Empty sections share the position of the next one; the row belongs to the last of
		// them. A miss gives -(insertion point) - 1: the row is in the section before it.
		if (index >= 0) {
			while (index < mPositions.length - 1 && mPositions[index + 1] == position) {
				index++;
			}
			return index;
		}
		return -index - 2;
	}
}
