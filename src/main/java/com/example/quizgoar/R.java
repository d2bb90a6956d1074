package com.example.quizgoar;

public final class R {
    private R() {}

    public static final class color {
        public static int purple_500 = 2131034852;
        public static int purple_700 = 2131034853;
        public static int teal_200 = 2131034866;
        public static int white = 2131034869;
        
        private color() {}
    }
    
    public static final class drawable {
        public static int ic_launcher_background = 2131165349;
        public static int ic_question_marker = 2131165357;
        public static int marker_background = 2131165371;
        
        private drawable() {}
    }
    
    public static final class id {
        public static int arFragment = 2131230805;
        public static int cancelButton = 2131230827;
        public static int competitiveButton = 2131230849;
        public static int dialogAnswerInput = 2131230879;
        public static int dialogQuestionText = 2131230880;
        public static int emailInput = 2131230906;
        public static int loginButton = 2131230978;
        public static int normalButton = 2131231053;
        public static int passwordInput = 2131231084;
        public static int pointsText = 2131231092;
        public static int registerButton = 2131231101;
        public static int rootLobby = 2131231108;
        public static int rootModeSelect = 2131231109;
        public static int statusText = 2131231171;
        public static int usernameInput = 2131231228;
        
        private id() {}
    }
    
    public static final class layout {
        public static int activity_ar = 2131427357;
        public static int activity_competitive_lobby = 2131427358;
        public static int activity_login = 2131427359;
        public static int activity_mode_select = 2131427360;
        public static int activity_register = 2131427361;
        public static int dialog_question = 2131427378;
        public static int question_marker = 2131427438;
        
        private layout() {}
    }
    
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        
        private mipmap() {}
    }
    
    public static final class raw {
        public static int mario_mystery_block = 2131689473;
        
        private raw() {}
    }
    
    public static final class string {
        public static int answer = 2131755041;
        public static int app_name = 2131755042;
        public static int email = 2131755079;
        public static int login = 2131755089;
        public static int password = 2131755190;
        public static int register = 2131755196;
        public static int submit = 2131755204;
        public static int username = 2131755205;
        
        private string() {}
    }
    
    public static final class style {
        public static int Theme_QuizGoARApp = 2131821169;
        
        private style() {}
    }
}
