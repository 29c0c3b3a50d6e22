-- Stand-in for the game client's Protocol.lua (the client is a host program, not part of this project).
Protocol = {}

-- generate start

-- generate end

return Protocol
