/*
 * Adds a page number to History records and gives Jackson a wrapper for a JSON object whose
 * transactions field is a list of them; unknown keys are ignored at both levels.
 */
package com.nornevo.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PagedHistory extends History {

	private int pageNumber;
	private boolean emptyEntry;

	public PagedHistory() {
		// The page number stays -1 until setPageNumber is called.
		pageNumber = -1;
		emptyEntry = false;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public boolean isEmptyEntry() {
		return emptyEntry;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class List {
		private ArrayList<PagedHistory> transactions;

		public ArrayList<PagedHistory> getTransactions() {
			return transactions;
		}

		public void setTransactions(ArrayList<PagedHistory> transactions) {
			this.transactions = transactions;
		}
	}
}
