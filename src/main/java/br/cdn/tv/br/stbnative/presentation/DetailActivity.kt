package br.cdn.tv.br.stbnative.presentation

import androidx.fragment.app.FragmentActivity

/** The title's detail screen, which opens the player and which leaving the player brings back with "vodName". */
class DetailActivity : FragmentActivity()
