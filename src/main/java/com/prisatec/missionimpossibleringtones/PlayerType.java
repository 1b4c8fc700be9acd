package com.prisatec.missionimpossibleringtones;

/** How tracks are played: STREAM plays them from where they are. */
enum PlayerType {
    STREAM
}
