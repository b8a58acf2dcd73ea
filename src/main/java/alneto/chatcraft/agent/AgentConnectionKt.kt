package alneto.chatcraft.agent
