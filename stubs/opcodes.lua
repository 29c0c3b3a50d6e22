-- Stand-in for the game client's opcodes.lua (the client is a host program, not part of this project).
opCodes = {
	BASE_MSG_BEGIN = 100,
	MB_MSG_BEGIN = 2000,
}

opCodes.C2S_LOGIN = opCodes.BASE_MSG_BEGIN + 1
opCodes.S2C_LOGIN = opCodes.BASE_MSG_BEGIN + 2
opCodes.C2S_MOVE = opCodes.MB_MSG_BEGIN + 1
opCodes.S2C_MOVE = opCodes.MB_MSG_BEGIN + 2
opCodes.MB_PING = opCodes.MB_MSG_BEGIN + 3
