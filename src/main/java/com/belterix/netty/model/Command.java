package com.belterix.netty.model;

import org.apache.commons.lang3.StringUtils;

public enum Command {

	STUDENT_ON {
		@Override
		public String getCommandValue() {
			return "native://student";
		}
	},
	
	STUDENT_OFF {
		@Override
		public String getCommandValue() {
			return "native://student_off";
		}
	},
	
	LOCKSTUDENTSSCREEN {
		@Override
		public String getCommandValue() {
			return "native://lockStudentScreen";
		}
	},
	
	DOWNLOAD {
		@Override
		public String getCommandValue() {
			return "native://download";
		}
	},
	
	ALL_LOGOUT {
		@Override
		public String getCommandValue() {
			return "native://alllogout";
		}
	},
	
	HOMEWORK_START {
		@Override
		public String getCommandValue() {
			return "native://homeworkStart";
		}
	},
	
	SEARCH_TEACHER {
		@Override
		public String getCommandValue() {
			return "native://searchTeacher";
		}
	},
	
	QUIZ_ANSWER_SHOW {
		@Override
		public String getCommandValue() {
			return "native://student_answer_show";
		}
	},

	IMAGEPLAYSTAT {
		@Override
		public String getCommandValue() {
			return "native://imagePlayStart";
		}
	},

	QUIZ_START {
		@Override
		public String getCommandValue() {
			return "native://quizStart";
		}
	},

	SECTIONTEST_START {
		@Override
		public String getCommandValue() {
			return "native://sectionTestStart";
		}
	},

	BOARD_START {
		@Override
		public String getCommandValue() {
			return "native://interactiveStart";
		}
	};

	public abstract String getCommandValue();

	public static Command getByName(String name) {
		if (StringUtils.isEmpty(name)) {
			return null;
		}
		// Scans the constants in declaration order and returns the first one whose value is equal.
		for (Command c : values()) {
			if (c.getCommandValue().equals(name)) {
				return c;
			}
		}
		return null;
	}

}
